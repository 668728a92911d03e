package vitamin;

import vitamin.math.Vector3;

/**
 * Particle moved by explicit Euler steps with friction damping.
 */
public class VParticle {

	private Vector3 _origin;
	public Vector3 _pos;				// particle position in 3d space
	public Vector3 _oldPos ;			// particles previous position in 3d space
	public Vector3 _force;				// force applied during this step
	public Vector3 _vel;				// particle velocity vector
	public Vector3 _accel;				// particle acceleration vector
	public float _friction;				// 0.0-1.0, a particles vel is multiplied by this factor each timestep
	public float _age ;					// age of particle
	public float _timeToLive;			// time-to-live of particle (ie. its maxAge)
	public float _mass;					// mass of particle
	public float _invMass;				// 1/mass, for optimization of computations in timestep-integration step
	public float _speed;     			// the speed of the particle this step


	public VParticle(){
		_origin = new Vector3();
		_pos = new Vector3();			
		_oldPos = new Vector3();			
		_force = new Vector3();
		_vel = new Vector3();				
		_accel = new Vector3();			
		_age = 0;					
		_timeToLive = 0;	
		_friction = 0.95f;
		_mass = 1;					
		_invMass = 1.0f/_mass;				
		_speed = 0;
	}
	
	public VParticle(Vector3 pos, Vector3 vel, Vector3 accel, float maxage){
		// Only the origin is copied. _pos and _oldPos share the caller's vector, so update() moves
		// the caller's vector too.
		_origin = pos.copy();
		_pos = pos;			
		_oldPos = pos;			
		_force = new Vector3();
		_vel = vel;				
		_accel = accel;			
		_age = 0;					
		_timeToLive = maxage;	
		_friction = 0.95f;
		_mass = 1;					
		_invMass = 1.0f/_mass;				
		_speed = 0;
	}
	
	public void position(Vector3 p){
		_pos = p;
	}
	
	public void setPosition(Vector3 p){
		_pos = p;
	}
	
	public void setPosition(float x, float y, float z){
		_pos.set(x,y,z);
	}
	
	public void addPosition(Vector3 f){
		_pos.add(f);
	}
	
	public void addPosition(float x, float y, float z){
		_pos.add(x,y,z);
	}
	
	public void velocity(Vector3 v){
		_vel = v;
	}
	
	public void setVelocity(Vector3 v){
		_vel = v;
	}
	
	public void setVelocity(float x, float y, float z){
		_vel.set(x,y,z);
	}
	
	public void accel(Vector3 a){
		_accel = a;
	}
	
	public void setAcceleration(Vector3 a){
		_accel = a;
	}
	
	public void setAcceleration(float x, float y, float z){
		_accel.set(x,y,z);
	}
	
	/**
	 * Kept by reference. update() zeroes it in place, so forces must be applied again before every
	 * step.
	 */
	public void applyForce(Vector3 f){
		_force = f;
	}
	
	public void applyForce(float x, float y, float z){
		_force.set(x,y,z);
	}
	
	public void setMaxAge(float age){
		_timeToLive = age;
	}
	
	public void setFriction(float f){
		_friction = f;
	}
	
	public Vector3 getOrigin(){
		return _origin;
	}
	
	public float getTimeToLive(){
		return _timeToLive;
	}
	
	public float getAge(){
		return _age;
	}
	
	public float getSpeed(){
		return _speed;
	}
	
	/**
	 * Alive while age <= timeToLive. With the default of 0, the first step with dt > 0 kills it.
	 */
	public boolean isDead(){
		if(_age <= _timeToLive){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Order: a = F/m, then velocity, friction and position. Friction scales velocity by 0.95 per
	 * call whatever dt is.
	 */
	public void update(float dt) {
		_oldPos = _pos.copy();			// save previous position
		_accel = Vector3.mul(_force, _invMass);	// calculate acceleration from force, a = F/m
		_vel.add(Vector3.mul(_accel, dt));			// update velocity by acceleration
		_vel.mul(_friction);						// apply a little bit of friction to make the particle stop after a while
		_pos.add(Vector3.mul(_vel, dt));			// update position by velocity
		_force.mul(0);							// reset the force vector to zero, forces must be reapplied each frame
		_speed = _vel.length();
		_age += dt;								// add the timestep to the particles age
	}
	
}
