package vitamin;

import java.awt.AWTException;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Robot;

import processing.core.PApplet;

import vitamin.math.Quaternion;
import vitamin.math.Vector3;
import vitamin.scenesimple.Camera;

/**
 * First-person camera that moves and turns by shifting position and target together. A
 * java.awt.Robot moves the cursor back to the window when mouse-look recenters.
 */
public class VCamera extends Camera{
	Vector3	_strafe;
	float	_rotationAngle ;
	float   _speed;         //! The translation speed.
	float	_sensitivity;

	float _mx;
	float _my;
	
	float _mxdrag;
	float _mydrag;
		
	private PApplet parent;
    private Robot robot;
	

	public VCamera(PApplet p)
	{
		_name = "DefaultCamera";
		parent = p;
		try {
			// Robot creation can fail, for example when no display is available. Then robot stays
			// null and setMousePosition quietly does nothing.
			robot = new Robot();
		} catch (AWTException e) {}

		_rotationAngle = 0.0f;
		_position= new Vector3(0.0f, 0.0f, 10.0f);
		_target = new Vector3();
		_up = new Vector3(0.0f, 1.0f, 0.0f);
		_strafe = new Vector3();
		
        _speed = 5.0f;
        _sensitivity = 0.2f;
	}

	public VCamera(PApplet p, String name)
	{
		_name = name;
		parent = p;
		try {
			robot = new Robot();
		} catch (AWTException e) {}

		_rotationAngle = 0.0f;
		_position= new Vector3(0.0f, 0.0f, 10.0f);
		_target = new Vector3();
		_up = new Vector3(0.0f, 1.0f, 0.0f);
		_strafe = new Vector3();
		
        _speed = 5.0f;
        _sensitivity = 0.2f;
	}
	

	public VCamera(PApplet p, String name, float ex, float ey, float ez, float tx, float ty, float tz, float ux, float uy, float uz)
	{
		_name = name;
		parent = p;
		try {
			robot = new Robot();
		} catch (AWTException e) {}
		
		_rotationAngle = 0.0f;
		_position= new Vector3(ex, ey, ez);
		_target = new Vector3(tx, ty, tz);
		_up = new Vector3(ux, uy, uz);
		_strafe = new Vector3();
				
        _speed = 5.0f;
        _sensitivity = 0.2f;
	}
	

	public VCamera(PApplet p, float ex, float ey, float ez, float tx, float ty, float tz, float ux, float uy, float uz)
	{
		_name = "DefaultCamera";
		parent = p;
		try {
			robot = new Robot();
		} catch (AWTException e) {}
		
		_rotationAngle = 0.0f;
		_position= new Vector3(ex, ey, ez);
		_target = new Vector3(tx, ty, tz);
		_up = new Vector3(ux, uy, uz);
		_strafe = new Vector3();
        _speed = 5.0f;
        _sensitivity = 0.2f;
	}

	/**
	 * Moves along the view by _speed units. Position and target shift by the same offset, so the
	 * view direction stays the same. A negative speed moves backward.
	 */
	public void move()
    {
            // Get the new view direction.
            Vector3 eyeDirection = Vector3.sub(_target,_position);

            // We only want to move forward along the view direction so we need to normalize it.
            eyeDirection.normalize();

            // Update the camera's position and target along the view direction.
            update(eyeDirection, _speed);
    }

    public void move(float speed)
    {
            // Get the new view direction.
            Vector3 eyeDirection = Vector3.sub(_target, _position);

            // We only want to move forward along the view direction so we need to normalize it.
            eyeDirection.normalize();

            // Update the camera's position and target along the view direction.
            update(eyeDirection, speed);
    }

    public void lift()
    {
            // Set the direction to move, which is the world y axis.
            Vector3 lift = new Vector3( 0.0f, 1.0f, 0.0f );

            // Update the camera's position and target along the y axis.
            update(lift, _speed);
    }
    
    public void lift(float speed)
    {
            // Set the direction to move, which is the world y axis.
            Vector3 lift = new Vector3( 0.0f, 1.0f, 0.0f );

            // Update the camera's position and target along the y axis.
            update(lift, speed);
    }

    /**
     * cross(view, up) points to the camera's right, so a positive speed moves right. If the view
     * is parallel to _up, the cross product is zero and there is no strafe direction.
     */
    public void strafe()
    {
            // Get the new view direction.
            Vector3 view = Vector3.sub(_target,_position);
            view.normalize();

            // Get the right movement vector.
            _strafe = Vector3.cross(view, _up);
            _strafe.normalize();

            // Update the camera's position and target along the strafe direction.
            update(_strafe, _speed);
    }

    public void strafe(float speed)
    {
            // Get the new view direction.
            Vector3 view = Vector3.sub(_target,_position);
            view.normalize();

            // Get the right movement vector.
            _strafe = Vector3.cross(view, _up);
            _strafe.normalize();

            // Update the camera's position and target along the strafe direction.
            update(_strafe, speed);
    }

    /**
     * The copy keeps the caller's vector, for example _strafe, from being scaled in place.
     */
    private void update(Vector3 vdir, float speed)
    {
            // Use provided direction vector and multiply by speed.
            Vector3 tmp = vdir.copy();
            tmp.mul(speed);

            // Update the camera's position and target along the direction.
            _position.add(tmp);
            _target.add(tmp);
    }

    // This rotates the camera's view around the given axis using quaternions.
    public void rotateQuat(Vector3 axis, float rotAngle)
    {
    	    // Create a zero quaternion
            Quaternion qRotate = new Quaternion();
            Quaternion qView = new Quaternion();

            // Calculate how much rotation should occur for the given axis and angle
            qRotate.rotateAxis(axis, rotAngle);

            // Get the view vector of the camera and store the view quaternion
    	    Vector3 view = Vector3.sub(_target, _position);
            qView.set(0.0f, view);

            // Multiply the rotation by the view (same as concatenating matrices)
            Quaternion newView = Quaternion.mul(qRotate, qView);

            // We need the conjugate to multiply by for the end result
            qRotate.conjugate();

    	    // Put the new rotation into our quaternion
            newView = Quaternion.mul(newView, qRotate);

            // Now we have a new quaternion which holds the rotated view vector.
            // Add it to the position to get the new target.

    	    _target.x = _position.x + newView.x;
            _target.y = _position.y + newView.y;
            _target.z = _position.z + newView.z;
    }

    /**
     * Mouse-look against the window centre. The cursor is put back at the centre after each turn,
     * so the offset from (midX, midY) is the change since the last call. Example: 10 px right of
     * centre at sensitivity 0.2 gives yDirection = -2 degrees.
     */
    public void rotateByMouse(int mousePosX, int mousePosY, int midX, int midY)
    {
    	float     yDirection = 0.0f;
        float     yRotation = 0.0f;
    
        Vector3  axis;                  // Perpendicular vector to rotate the view around

    	if (parent.firstMouse) // The mouse has not entered the sketch yet
    	      return;
            
        // Check to make sure the mouse position is valid
        if(mousePosX==midX && mousePosY==midY)
                return; // We don't want to rotate in this case
    		
    	// Get the direction the mouse turned by subtracting the mouse position from the middle position
        yDirection = (midX - mousePosX) * _sensitivity;// X means left-right
        yRotation = (midY - mousePosY) * _sensitivity; // Y means up-down
        
        // Limit the up-down rotation
        _rotationAngle -= yRotation;

        if (_rotationAngle > 90.0f)
        {
                _rotationAngle = 90.0f;
                return;
        }

        if (_rotationAngle < -90.0f)
        {
                _rotationAngle = -90.0f;
                return;
        }

        // We get the current view vector
        Vector3 view = Vector3.sub(_target, _position);
        view.normalize();

        // To find the axis to rotate around we use the cross product of the
        // view and up vectors so we get a vector perpendicular to the left-right
        // orientation. Then we pass this axis along with the desired degrees to rotate.
        axis = Vector3.cross(view, _up);
        axis.normalize();

        // Rotate around the perpendicular vector of the up and view vector for the up-down rotation
        // Rotate around the Y axis (up vector) for the left-right rotation
        rotateQuat(axis, yRotation* PApplet.PI / 180.0f);
        rotateQuat(_up, yDirection* PApplet.PI / 180.0f);

        // Move the mouse back to the center of the window
        setToCenter();
    }

    /**
     * Drag-driven look, measured from the eased position (_mx, _my) set by mousePressed and
     * mouseDragged. Pitch is clamped to [-80, 80]. On a clamp nothing rotates and the eased
     * position does not advance.
     */
    public void rotateByMouse(int mouseX, int mouseY)
    {
    	float     yDirection = 0.0f;
        float     yRotation = 0.0f;
        Vector3   axis;

        // Get the direction the mouse turned relative to the tracked mouse position
            yDirection = (_mx - mouseX)*_sensitivity;
            yRotation = (_my - mouseY)*_sensitivity;
    		
            // Limit the up-down rotation
            _rotationAngle -= yRotation;
            
            if (_rotationAngle>=80.0f)
                    _rotationAngle = 80.0f;

            else if (_rotationAngle<=-80.0f)
                    _rotationAngle = -80.0f;
            else
            {
                    Vector3 view = Vector3.sub(_target,_position);
                    view.normalize();

                    // Get the perpendicular vector of the view and up vectors to rotate around
                    axis = Vector3.cross(view, _up);
                    axis.normalize();

                    // Rotate around our perpendicular axis and along the y-axis
                    rotateQuat(axis, yRotation* PApplet.PI / 180.0f);
                    rotateQuat(_up, yDirection* PApplet.PI / 180.0f);
                    // Moving _mx/_my toward the drag point lets the turn die away over later
                    // frames instead of stopping at once.
                    updateRotate();
            }
    }

    // Eases the tracked mouse position toward the dragged position
    private void updateRotate(){
    	// Closes 75% of the remaining gap each call. Example: _mx = 100 and _mxdrag = 200 gives
    	// 175, then 193.75.
    	_mx = (float) (_mx + (_mxdrag-_mx)*0.75);
		_my = (float) (_my + (_mydrag-_my)*0.75);
    }
    
    /**
     * Start and drag points are set equal, so the first frame after a press turns by zero.
     */
    public void mousePressed(){
    	_mx = parent.mouseX;
		_my = parent.mouseY;
		
		_mxdrag = parent.mouseX;
		_mydrag = parent.mouseY;
    }
    
    public void mouseDragged(){
		_mxdrag = parent.mouseX;
		_mydrag = parent.mouseY;
    }
    
    public void setSensitivity(float sense)
    {
    	    _sensitivity = sense;
    }

    public void setSpeed(float speed)         
    {
    	_speed = speed;
    }

    public void setPosition(float x, float y, float z)
    {
    	_position.x = x;
    	_position.y = y;
    	_position.z = z;
    }

    /**
     * Copies the components, so changing v later does not move the camera.
     */
    public void setPosition(Vector3 v)
    {
    	_position.x = v.x;
    	_position.y = v.y;
    	_position.z = v.z;

    }

    /**
     * The scales are fractions of the sketch size, moved into screen coordinates by the window's
     * top-left. Example: 0.5 * 640 + 100 = 420.
     */
    public void setMousePosition(float xScale, float yScale)
    {
    	Point p = getWindowTopLeft();
    	try{
        robot.mouseMove((int)(xScale*parent.width+p.x), (int)(yScale*parent.height+p.y));
    	}catch(NullPointerException e){
    		
    	}
    }
    
    public void setToCenter()
    {
    	setMousePosition(0.5f, 0.5f);
    }
    
    /**
        * This returns the position using normalized coordinates.
        * @return      Vector3
        * @example     
        * Vector3 mousePosition;
        * void setup(){
        *   mousePosition =  camera.getRelativePosition();
        *   System.out.println(mousePosition.x + " " + mousePosition.y);
        * }
        */
    public Vector3 getRelativePosition(){
    	// (0, 0) is taken to mean the mouse has not moved yet, so a cursor exactly at the top-left
    	// corner also reports the centre.
    	if(!parent.firstMouse){
    		if(parent.mouseX != 0 || parent.mouseY != 0){
    			return new Vector3((float)parent.mouseX/parent.width, (float)parent.mouseY/parent.height, 0.0f);
    		}
    	}
    	
    	return new Vector3(0.5f, 0.5f, 0.0f);
    }
    
    /**
     * getLocationOnScreen throws while the component is not showing. The fallback assumes the
     * window is centred on the screen.
     */
    public Point getWindowTopLeft(){
    	Point p;
    	try{
	    	p = parent.getLocationOnScreen();
    	}catch (IllegalComponentStateException i) {
    		p = new Point(parent.screen.width/2 - parent.width/2, parent.screen.height/2 - parent.height/2);
		}
    	
    	return p;
    }

    /**
     * Returns the live vector. Changing it moves the camera.
     */
    public Vector3 getPosition()
    {
    	return _position;
    }

    public Vector3 getTarget() 
    {
        return _target;
    }

    public Vector3 getUp() 
    {
        return _up;
    }
}
