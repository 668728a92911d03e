/*
 * Holds a growable list of particles and an origin vector. Particles are added either as built
 * objects or from a position, velocity, acceleration and lifetime, and applyForce pushes one force
 * onto every particle held.
 */
package vitamin;

import java.util.Vector;

import vitamin.math.Vector3;

public class VParticleSystem {
	int _type;
	int _blendMode;
	Vector<VParticle> _particles;
	Vector3 _origin;
	
	public VParticleSystem(){
		_particles = new Vector<VParticle>();
	}
	
	public VParticleSystem(Vector3 origin){
		_particles = new Vector<VParticle>();
		// The origin is kept by reference, so later changes to the passed vector show here.
		_origin = origin;
	}
	
	public void setOrigin(Vector3 o){
		_origin = o;
	}
	
	public void addParticle(VParticle p){
		_particles.add(p);
	}
	
	public void addParticle(Vector3 pos, Vector3 vel, Vector3 accel, float timeToLive){
		_particles.add(new VParticle(pos,vel,accel,timeToLive));
	}
	
	/**
	 * Each particle gets its own copy, since each particle's update() zeroes its force.
	 */
	public void applyForce(Vector3 force){
		for(int i = 0; i < _particles.size(); i++){
			VParticle p = _particles.get(i);
			p.applyForce(force.copy());
		}
	}
}
