/*
 * Turns Android touch events into numbered mouse-style calls on a CTopWnd: taps, double taps,
 * one-finger drags, and two-finger zoom, rotate and vertical pan. onTouchEvent routes each action.
 * When a second finger lands, the start points A and B are stored, and later moves are measured
 * against them. judgeGesture first picks a mode once enough qualifying moves are seen, then
 * refreshGesture reports one value per move for that mode. mState, mJudgeTimes, the start points
 * and the rotation crossing are shared state. setTopWnd must be called before any event, because
 * every branch calls into the window.
 */
package com.synoria;

import android.util.FloatMath;
import android.view.MotionEvent;

public class GestureHandler
{
	/**
	 * Divisor that turns a change in finger spacing, in pixels, into the zoom proportion compared
	 * in judgeGesture.
	 */
	private int ZOOM_LIMIT = 480;
	
	private static final int WAIT_TIME_DC = 200;		//unit millisecond
	/**
	 * Largest distance, in 160-dpi units, between two downs that still counts as a double click;
	 * it is scaled by the screen DPI before use.
	 */
	private static final float DOUBLE_CLICK_MAX_DIST = 30.0f;
	
	private static final int E_NONE = 0;
	private static final int E_ZOOMING = 1;
	private static final int E_ROTATING = 2;
	private static final int E_PANNING = 3;
	private static final int E_STOP = 4;
	private static final int E_GESTURE_START = 4;
	
	private static final int PAN_Y_MIN = 5;
	
	private static final int ROTATE_LIMIT = 180;		//unit angle
	private static final float VALID_MIN = 0.03f;
	
	private static final int JUDGE_TIMES = 8;
	
	private CTopWnd mTopWnd;
	/**
	 * Counted by hand from down and pointer events rather than read from the event, so it can
	 * differ from getPointerCount.
	 */
	private int mTouchPointers = 1;

	/**
	 * A and B are the positions where the first and second fingers touched; they stay fixed during
	 * a gesture, so every delta, spacing and angle is cumulative from the start.
	 */
	private float mPointAx=0, mPointAy=0;
	private float mPointBx=0, mPointBy=0;
	private float mRotateCrossX=0, mRotateCrossY=0;
	
	private float mLastClickX = 0, mLastClickY = 0;
	
	private int mState = E_NONE;
	private int mJudgeTimes = 0;
	
	private long mClickTime = 0;
	private boolean mIsMoving = false;
	
	private float mDpi = 0;
	
	public boolean onTouchEvent(MotionEvent event) {
		 switch (event.getAction() & MotionEvent.ACTION_MASK)
	    {
	    case MotionEvent.ACTION_DOWN:
            long downTime = event.getDownTime();
	    	if(mClickTime == 0)
	    	{
        		mTopWnd.HandleMouse(1, (int)event.getX(), (int)event.getY(), 1);
	    	}
            else
        	{
            	float dpi = mTopWnd.JavaGetScreenDPI();
            	// Example: at 320 DPI this gives 30 * 320 / 160 = 60 px, so a second down within
            	// 200 ms and less than 60 px away on both axes sends code 3 instead of 1.
            	float dif = DOUBLE_CLICK_MAX_DIST * dpi / 160.0f;
            	if (downTime - mClickTime < WAIT_TIME_DC 
            			&& mTouchPointers == 1
                    	&& Math.abs(event.getX() - mLastClickX) < dif 
                    	&& Math.abs(event.getY() - mLastClickY) < dif)
            	{
                    mTopWnd.HandleMouse(3, (int)event.getX(), (int)event.getY(), 1);
            	}
                else
            	{
            		mTopWnd.HandleMouse(1, (int)event.getX(), (int)event.getY(), 1);
            	}
        	}
        	// The timer measures from the previous down, not from the previous up, so a slow press
        	// followed by a quick tap is not a double click.
        	mClickTime = downTime ;
        	mTouchPointers = 1;
        	mLastClickX = event.getX();
        	mLastClickY = event.getY();

    		setFirstPoint(event.getX(), event.getY());
    		// Each new touch clears the mode and the judging counter, so recognition starts fresh.
    		mState = E_NONE;
    		mJudgeTimes = 0;

	    	break;
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:
	    	mTopWnd.HandleMouse(2, (int) event.getX(), (int) event.getY(), 0);
	    	reset();
    		mIsMoving = false;
    		
	    	break;
	    case MotionEvent.ACTION_POINTER_DOWN:
	    	mTouchPointers++;
	    	if(mTouchPointers == 2)
	    	{
	    		// Only the second finger sets B; a third finger is counted but leaves the start
	    		// points unchanged.
	    		setSecondPoint(event.getX(1), event.getY(1));
	    		
		    	mTopWnd.HandleMouse(0, (int) event.getX(), (int) event.getY(), 1);
	    	}
	    	break;
	    case MotionEvent.ACTION_POINTER_UP:
	    	mTouchPointers--;
	    	// The lifting pointer is still counted here, so this covers the drop to one finger.
	    	// E_STOP then blocks both judging and refreshing until the next ACTION_DOWN.
	    	if(event.getPointerCount() <= 2 )
			{
				mState = E_STOP;
	    		mTopWnd.HandleMouse(8, 0, 0, 4);
			}
	    	break;
	    case MotionEvent.ACTION_MOVE:
	    	if(mTouchPointers == 1)
		    {
	    		mIsMoving = true;
		    	mTopWnd.HandleMouse(4, (int) event.getX(), (int) event.getY(), 1);
		    }
	    	else if(event.getPointerCount() >= 2)
	    	{
	    		if( mState == E_NONE)
	    		{
	    			judgeGesture(event);
	    		}
	    		else if( mState != E_GESTURE_START && (mState == E_ZOOMING || mState == E_ROTATING || mState == E_PANNING) )
	    		{
	    			int arg = refreshGesture( event );
	    			if( arg != 0 )
	    			{
	    				// The code is 4 plus the mode: 5 for zoom, 6 for rotate, 7 for pan. A zero
	    				// value ends the gesture with code 8 instead.
	    				mTopWnd.HandleMouse(4+mState, arg, 0, mState);
	    			}
	    			else
	    			{
	    				mTopWnd.HandleMouse(8, 0, 0, 4);
	    			}
				}
	    	}
	    	break;
	    default:
	    	break;
	    }
		
		return true;
	}
	
	public void setTopWnd(CTopWnd topWnd)
	{
		mTopWnd = topWnd;
	}
	
	public void reset() {
		mTouchPointers = 1;
		setFirstPoint(0,0);
		setSecondPoint(0,0);
	}

	public void setFirstPoint(float x0, float y0) {
		mPointAx = x0;
		mPointAy = y0;
	}
	
	public void setSecondPoint(float x1, float y1) {
		mPointBx = x1;
		mPointBy = y1;
	}	
	

	public boolean judgeGesture(MotionEvent event)
	{
		boolean recognized = false;
		float proZoom = 0;
		float proRotate = 0;
		

		// The scale is computed on first use as DPI/96 and clamped to at least 1, so it is
		// computed once and then cached; for example, 240 DPI gives 2.5.
		if( mDpi < 1.0f )
		{
			mDpi = mTopWnd.JavaGetScreenDPI() / 96.0f;
			if( mDpi < 1.0f )
			{
				mDpi = 1.0f;
			}
		}
		
		if( mTouchPointers >= 2 )
		{
			float tempZoom;
			
			// A pan check runs before zoom and rotate and may switch mState to E_PANNING. The same
			// mJudgeTimes counter then gates the early return.
			refreshPan(event);
			if( mState == E_PANNING && (++mJudgeTimes) > JUDGE_TIMES )
			{
				return true;
			}
			
			
			//if zoom valid
			if( mTopWnd.IsAllowZoom() )
			{
				refreshZoom(event);
				// The return value of refreshZoom is not used here; only the spacing change
				// matters.
				tempZoom = spaceCur( event ) - spaceOld();
				if( tempZoom == 0 )
				{
					proZoom = 0;
				}
				else
				{
					// Example: fingers moving from 200 to 260 px apart give 60/480 = 0.125, and
					// dividing by a scale of 2.5 gives 0.05.
					proZoom = Math.abs( tempZoom/ZOOM_LIMIT );
				}
			}
			
			//if rotate valid
			if ( mTopWnd.IsAllowRotate() )
			{
				int angle = refreshRotate( event );
				if( Math.abs(angle) > 0 )
				{
					// Example: a 9 degree turn gives 9/180 = 0.05.
					proRotate = Math.abs(angle/(float)ROTATE_LIMIT);
				}
			}


			proZoom = proZoom / mDpi;

			if( Math.max( proZoom, proRotate) > VALID_MIN )
			{
				// Zoom or rotate is chosen only after more than JUDGE_TIMES qualifying moves; the
				// counter is cleared here and when a touch starts.
				if( (++mJudgeTimes) > JUDGE_TIMES )
				{
					// If the two proportions are equal, rotation wins.
					if( proZoom > proRotate )
					{
						mState = E_ZOOMING;
					}
					else
					{
						mState = E_ROTATING;
					}
					mJudgeTimes = 0;
					recognized = true;
				}
			}
		}
		else	//one finger is pushing
		{
			if( event.getPointerCount() > 2 )	//some other fingers are down
			{
				if ( mTopWnd.IsAllowPan() )
				{
					int curTran = refreshPan( event );
					if( Math.abs(curTran) > 0)
					{
						recognized = true;
						mState = E_PANNING;
					}
				}
			}
		}
		
		return recognized;
	}
	
	public int refreshGesture(MotionEvent event)
	{
		int ret=0;
		if( mTouchPointers > 1 )
		{
			if( event.getPointerCount() >= 2 && mState == E_ZOOMING )
			{
				// Returns the current spacing as a percentage of the start spacing.
				ret = refreshZoom( event );
			}
			else if( event.getPointerCount() >= 2 && mState == E_ROTATING )
			{
				ret = refreshRotate( event );
			}
			else if( event.getPointerCount() >= 2 && mState == E_PANNING )
			{
				ret = refreshPan( event );
			}

		}

		return ret;
	}
	
	private int refreshZoom(MotionEvent event)	{
		int arg = 0;
		float oldLen = spaceOld();
		float newLen = spaceCur( event );

		if( (oldLen != 0 && newLen != 0) || mState != E_ZOOMING )
		{
			// Example: a start spacing of 200 px and a current spacing of 300 px give 150.
			arg =(int)((newLen/oldLen)*100);
		}
		else
		{
			mState = E_STOP;
			arg = 0;
		}
		
		return arg;
	}
	
//get rotate angle
	private int refreshRotate( MotionEvent event )
	{
		int arg = 0;
		
		// Crossing of the line through both start points with the line through both current
		// points; each finger's turn is measured around this crossing. Parallel lines: no turn.
		if( calcIntersection( mPointAx, mPointAy, mPointBx, mPointBy, event.getX(0), event.getY(0), event.getX(1), event.getY(1)) ==  false )
		{
			if( mState == E_ROTATING )
				mState = E_STOP;
			arg = 0;
		}
		else
		{
			float angle_a = calcAngle( mPointAx, mPointAy, event.getX(0), event.getY(0) );
			float angle_b = calcAngle( mPointBx, mPointBy, event.getX(1), event.getY(1) );
			// Fingers turning in opposite directions around the crossing end a rotation that is
			// already running.
			if( angle_a * angle_b < 0 && mState == E_ROTATING )
			{
				mState = E_STOP;
				arg = 0;
			}
			else
			{
				// The finger that turned further sets the result, truncated to whole degrees; for
				// example, 12.7 and 8.2 give 12.
				if( Math.abs( angle_a ) > Math.abs( angle_b ) )
				{
					arg = (int)angle_a;
				}
				else
				{
					arg = (int)angle_b;
				}
			}
		}
		
		return arg;
	}
	
	//get the offset value in Y
		private int refreshPan( MotionEvent event )
		{
			int deltaY = 0;
			
			if ( mTopWnd.IsAllowPan() )
			{
				// The result is the vertical movement of the first finger only. It is returned
				// even when no pan is recognized, and it is 0 when panning is not allowed.
				deltaY = (int)(event.getY(0) - mPointAy);
				int deltaX_0 = (int)(event.getX(0) - mPointAx);
				
				int deltaY_1 = (int)(event.getY(1) - mPointBy);
				int deltaX_1 = (int)(event.getX(1) - mPointBx);
				
				//judge if pan successfully
				if( mState == E_NONE && Math.abs(deltaY) > Math.abs(deltaX_0) && Math.abs(deltaY_1) > Math.abs(deltaX_1)
						&& deltaY * deltaY_1 > 0 && Math.abs(deltaY) > PAN_Y_MIN && Math.abs(deltaY_1) > PAN_Y_MIN)
				{
					mState = E_PANNING;
				}
			}
		
			return deltaY;
		}	
	
	
	/** Determine the distance between two points*/
	private float spacing(float x0, float y0, float x1, float y1)
	{
		float x = x0 - x1;
		float y = y0 - y1;
		
		 return FloatMath.sqrt(x * x + y * y);
	}
	
	private float spaceOld()
	{
		return spacing(mPointAx, mPointAy, mPointBx, mPointBy);
	}
	
	private float spaceCur( MotionEvent event )
	{
		return spacing( event.getX(0), event.getY(0), event.getX(1), event.getY(1) );
	}
	


	
	/** Decide whether the two lines intersect and store the crossing point*/
	private boolean calcIntersection( float p1x, float p1y, float p2x, float p2y, float p3x, float p3y, float p4x, float p4y)
	{
		// Line p1-p2 is written as p1 + t(p2 - p1). t_top and t_bottom give t at the crossing with
		// line p3-p4. Example: (0,0)-(2,0) against (1,-1)-(1,1) gives t = 2/4 = 0.5, so the
		// crossing is (1,0).
		float t_top = (p1y - p3y) * (p4x - p3x) - (p1x - p3x) * (p4y - p3y);     
		float t_bottom = (p2x - p1x) * (p4y - p3y) - (p2y - p1y) * (p4x - p3x); 
		
		// A near-zero denominator means the two lines are parallel; the crossing point then keeps
		// its previous value, and no angle is measured.
		if (Math.abs(t_bottom) < 0.00000001)
		{
			return false;
		}
		
		float t = t_top / t_bottom;
		
		// The crossing is stored in fields that calcAngle reads, so this must run before any
		// calcAngle call.
		mRotateCrossX = p1x + t * (p2x - p1x);
		mRotateCrossY = p1y + t * (p2y - p1y);
		
		return true;
	}

	
	/**get angle from two line segments*/
	private float calcAngle( float p1x, float p1y, float p2x, float p2y)	{
		//get two vector
		float vA_x = p1x - mRotateCrossX;
		float vA_y = p1y - mRotateCrossY;
		float vB_x = p2x - mRotateCrossX;
		float vB_y = p2y - mRotateCrossY;
		
		//Normalized vector
		float magA = FloatMath.sqrt(vA_x*vA_x + vA_y*vA_y);
		float magB = FloatMath.sqrt(vB_x*vB_x + vB_y*vB_y);
		
		vA_x = vA_x / magA;
		vA_y = vA_y / magA;
		vB_x = vB_x / magB;
		vB_y = vB_y / magB;
		
		//cross product and dot product
		float cross = vA_x * vB_y - vA_y * vB_x;
		float dot = vA_y * vB_y + vB_x * vA_x;
		
		// Rounding can push the sine slightly past ±1, where asin would give NaN.
		if (cross < -1) 
			cross = -1;
		else if (cross > 1) 
			cross = 1;
		
		//get angle
		float angle = (float) Math.asin(cross);
		
		//angle is beyond 90 degrees, map it into the obtuse range
		if (dot < 0)
		{
			// asin covers only -90 to 90 degrees. A negative cosine moves the result to the other
			// side: 30 degrees becomes 150, and -30 becomes -150.
			if (angle >= 0.0f)
			{
				angle =  (float) (Math.PI - angle);
			}	
			else
			{
				angle = - (float)(angle + Math.PI);
			}
				
		}
		
		// With screen y pointing down, a positive result is a clockwise turn as seen on screen.
		// For example, a vector from (1,0) to (0,1) gives +90.
		return (float)(angle * 180.0f / Math.PI);
	}
}
