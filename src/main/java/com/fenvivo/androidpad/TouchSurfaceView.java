/*
 * Shows six images as the textured faces of a cube that the user turns by dragging or with the
 * trackball. The inner renderer turns each image into a power-of-two texture when the GL surface
 * is created, storing the texture names in Cube's static fields, and draws the cube rotated by its
 * two angle fields. The touch and trackball handlers on the UI thread change those angles and call
 * requestRender, because the view only redraws on request. If the list is not exactly six non-null
 * bitmaps, six raw resources are used instead.
 */
package com.fenvivo.androidpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class TouchSurfaceView extends GLSurfaceView {

    public TouchSurfaceView(Context context, List<Bitmap> images) {
    	super(context);
        m_ctx = context;
		
		// Bitmaps are held in this view's own list, so clearing or changing the caller's list
		// later does not change the faces.
		synchronized(m_images){
			this.m_images.clear();
			this.m_images.addAll(images);
		}
		
        mRenderer = new CubeRenderer(context);
        setRenderer(mRenderer);
        // With WHEN_DIRTY no frame is drawn until requestRender, so every input handler ends by
        // requesting one.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
            private class CubeRenderer implements GLSurfaceView.Renderer {
            	
            	// maximum texture size 
            	private static final int MAX_TEXTURE_SIZE = 512;

        		private Context mContext;
                public CubeRenderer(Context context) {
                	mContext = context;
                    mCube = new Cube();
                }

                public void onDrawFrame(GL10 gl) {
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                    gl.glLoadIdentity();
                    // Moves the cube one unit away from the eye before the rotations, so it turns
                    // about its own centre.
                    gl.glTranslatef(0, 0, -1.0f);
                    // Horizontal drags (mAngleX) turn the cube about the Y axis, and vertical
                    // drags (mAngleY) turn it about the X axis, both negated.
                    gl.glRotatef(-mAngleX,        0, 1, 0);
                    gl.glRotatef(-mAngleY, 1, 0, 0);
                    
                    mCube.draw(gl);
                }

                public void onSurfaceChanged(GL10 gl, int width, int height) {
                    // Float division keeps the ratio exact, e.g. 1280x800 gives 1.6 rather than
                    // the integer 1.
                    float aspectRatio = (float) width / height;
                    gl.glViewport(0, 0, width, height);
                    gl.glEnable(GL10.GL_DEPTH_TEST);
                
                    /*
                     *  Set our projection matrix. This doesn't have to be done
                     *  each time we draw, but usually a new projection needs to
                     *  be set when the viewport is resized.
                     */

                    gl.glMatrixMode(GL10.GL_PROJECTION);
                    
                    gl.glLoadIdentity();
                    // A 45 degree vertical field of view, with anything nearer than 1 or farther
                    // than 100 units clipped.
                    GLU.gluPerspective(gl, 45.0f, aspectRatio, 1.0f, 100.0f);
                    gl.glMatrixMode(GL10.GL_MODELVIEW);
                    gl.glLoadIdentity();
                }

                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                	// face numbers: 1 front, 2 back, 3 left, 4 right, 5 top, 6 bottom
                	// A face that failed to download is null, and then the raw cube is used. Each
                	// face is loaded from a copy, since loadTexture recycles its bitmap and a
                	// recreated surface loads m_images again.
                	if(TouchSurfaceView.this.m_images.size()==6 && !m_images.contains(null)){
                    	// Images go to faces in the order back, front, right, left, top, bottom,
                    	// so index 0 is face 2 and index 2 is face 4.
                    	loadTexture(gl, 2,m_images.get(0).copy(m_images.get(0).getConfig(), false));
                    	loadTexture(gl, 1,m_images.get(1).copy(m_images.get(1).getConfig(), false));
                    	loadTexture(gl, 4,m_images.get(2).copy(m_images.get(2).getConfig(), false));
                    	loadTexture(gl, 3,m_images.get(3).copy(m_images.get(3).getConfig(), false));
                    	loadTexture(gl, 5,m_images.get(4).copy(m_images.get(4).getConfig(), false));
                    	loadTexture(gl, 6,m_images.get(5).copy(m_images.get(5).getConfig(), false));
                	}else {
                    	loadTexture(gl, 2,R.raw.cube0);
                    	loadTexture(gl, 1,R.raw.cube1);
                    	loadTexture(gl, 4,R.raw.cube2);
                    	loadTexture(gl, 3,R.raw.cube3);
                    	loadTexture(gl, 5,R.raw.cube4);
                    	loadTexture(gl, 6,R.raw.cube5);
                    }
                	
                    /*
                     * By default, OpenGL enables features that improve quality
                     * but reduce performance. One might want to tweak that
                     * especially on software renderer.
                     */
                    gl.glDisable(GL10.GL_DITHER);

                    /*
                     * Some one-time OpenGL initialization can be made here
                     * probably based on features of this particular context
                     */
                     gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
                             GL10.GL_FASTEST);

                     gl.glShadeModel(GL10.GL_SMOOTH);
                     gl.glEnable(GL10.GL_DEPTH_TEST);
                     gl.glClearColor(0, 0, 0, 0);
                }

        		// loads a raw resource image, scaled to power-of-two size, as the texture of the given face
        		public void loadTexture(GL10 gl, int face, int resId)
        		{
        			// Each face gets a fresh texture name, which is stored in Cube's static field
        			// for that face so the cube can bind it when drawing.
        			int[] textureList = new int[1];
        			
        			switch (face) {
        			case 1:
        				gl.glGenTextures ( 1, textureList, 0 );
        		        Cube.mTextureID_front = textureList[0];
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, Cube.mTextureID_front);
        				break;
        			case 2:
        				gl.glGenTextures ( 1, textureList, 0 );
        		        Cube.mTextureID_back = textureList[0];
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, Cube.mTextureID_back);
        				break;
        			case 3:
        				gl.glGenTextures ( 1, textureList, 0 );
        		        Cube.mTextureID_left = textureList[0];
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, Cube.mTextureID_left);
        				break;
        			case 4:
        				gl.glGenTextures ( 1, textureList, 0 );
        		        Cube.mTextureID_right = textureList[0];
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, Cube.mTextureID_right);
        				break;
        			case 5:
        				gl.glGenTextures ( 1, textureList, 0 );
        		        Cube.mTextureID_top = textureList[0];
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, Cube.mTextureID_top);
        				break;
        			case 6:
        				gl.glGenTextures ( 1, textureList, 0 );
        		        Cube.mTextureID_bottom = textureList[0];
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, Cube.mTextureID_bottom);
        				break;

        			default:
        				break;
        			}     

                    // Clamping to the edge keeps samples at a border from wrapping to the opposite
                    // side of the image, which would show as a seam along the cube's edges.
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                            GL10.GL_NEAREST);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                            GL10.GL_LINEAR);                	
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                            GL10.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                            GL10.GL_CLAMP_TO_EDGE);
                    // REPLACE makes the texel colour the final colour, so the vertex colour and
                    // shading have no effect on the faces.
                    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
                            GL10.GL_REPLACE);                
                	
                    InputStream is = mContext.getResources()
                            .openRawResource(resId);
                    Bitmap bitmap = null;
                    try {
                        Bitmap bitmapTmp = BitmapFactory.decodeStream(is);
                        
        		        // OpenGL ES 1.x needs power-of-two texture sizes, so the image is
        		        // stretched up to the next one, e.g. 1000x750 becomes 1024x1024 with
        		        // scales 1.024 and about 1.365.
        		        int mPow2Height = pow2(bitmapTmp.getHeight());
        		        int mPow2Width = pow2(bitmapTmp.getWidth());
        		        
				        Log.d("Real720", "new width:" + mPow2Width + ", new height:" + mPow2Height);
        		        Matrix matrix = new Matrix();
        		        float wScale = ((float)mPow2Width)/(float)bitmapTmp.getWidth();
        		        float hScale = ((float)mPow2Height)/(float)bitmapTmp.getHeight();
        		        matrix.postScale(wScale, hScale);        				
        				
        		        // The alpha channel is kept only when the source has one; otherwise the
        		        // smaller 16-bit RGB_565 format is used.
        		        bitmap = Bitmap.createBitmap(mPow2Width, mPow2Height,
            		            bitmapTmp.hasAlpha() ? Bitmap.Config.ARGB_8888
        							: Bitmap.Config.RGB_565);
        		        Canvas canvas = new Canvas(bitmap);
        		        canvas.drawBitmap(bitmapTmp, matrix, null);

                        // The decoded source is recycled as soon as it has been drawn into the
                        // power-of-two copy.
                        bitmapTmp.recycle();
                    } finally {
                        try {
                            is.close();
                        } catch(IOException e) {
                            // Ignore.
                        }
                    }
                    // texImage2D copies the pixels to GL, so the bitmap can be recycled right
                    // after the upload.
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
                    bitmap.recycle();				
        		}                

        		// loads a bitmap, scaled to power-of-two size, as the texture of the given face; the bitmap is recycled
        		public void loadTexture(GL10 gl, int face, Bitmap bitmap)
        		{
        			// Same set-up as the resource version, but the caller provides the bitmap and
        			// loses it, since it is recycled once scaled.
        			int[] textureList = new int[1];
        			
        			switch (face) {
        			case 1:
        				gl.glGenTextures ( 1, textureList, 0 );
        		        Cube.mTextureID_front = textureList[0];
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, Cube.mTextureID_front);
        				break;
        			case 2:
        				gl.glGenTextures ( 1, textureList, 0 );
        		        Cube.mTextureID_back = textureList[0];
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, Cube.mTextureID_back);
        				break;
        			case 3:
        				gl.glGenTextures ( 1, textureList, 0 );
        		        Cube.mTextureID_left = textureList[0];
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, Cube.mTextureID_left);
        				break;
        			case 4:
        				gl.glGenTextures ( 1, textureList, 0 );
        		        Cube.mTextureID_right = textureList[0];
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, Cube.mTextureID_right);
        				break;
        			case 5:
        				gl.glGenTextures ( 1, textureList, 0 );
        		        Cube.mTextureID_top = textureList[0];
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, Cube.mTextureID_top);
        				break;
        			case 6:
        				gl.glGenTextures ( 1, textureList, 0 );
        		        Cube.mTextureID_bottom = textureList[0];
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, Cube.mTextureID_bottom);
        				break;

        			default:
        				break;
        			}     

                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                            GL10.GL_NEAREST);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                            GL10.GL_LINEAR);                	
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                            GL10.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                            GL10.GL_CLAMP_TO_EDGE);
                    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
                            GL10.GL_REPLACE);  
        		    
        		    int mPow2Height = pow2(bitmap.getHeight());
        		    int mPow2Width = pow2(bitmap.getWidth());
        		                    		    
				    Log.d("Real720", "new width:" + mPow2Width + ", new height:" + mPow2Height);
        		    Matrix matrix = new Matrix();
        		    float wScale = ((float)mPow2Width)/(float)bitmap.getWidth();
        		    float hScale = ((float)mPow2Height)/(float)bitmap.getHeight();
        		    matrix.postScale(wScale, hScale);        				
        				
        		    Bitmap texBitmap = Bitmap.createBitmap(mPow2Width, mPow2Height,
            		            bitmap.hasAlpha() ? Bitmap.Config.ARGB_8888
        							: Bitmap.Config.RGB_565);
        		    Canvas canvas = new Canvas(texBitmap);
        		    canvas.drawBitmap(bitmap, matrix, null);
        		    
        		    // The caller's bitmap is recycled here, which is why onSurfaceCreated passes a
        		    // copy and keeps its own list intact.
        		    bitmap.recycle();
        		    
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texBitmap, 0);
                    texBitmap.recycle();				
        		}
        		
        		// smallest power of two not below size
        		public int pow2(int size){
        	        // The floor of log2 of size, which can fall one short when the floating-point
        	        // log rounds down. For example, 300 gives about 8.23, so small is 8.
        	        int small = (int) (Math.log(size) / Math.log(2.0));
        	        
        	        // If 1 << small still falls short, the next power is taken: 300 gives 256,
        	        // which is less than 300, so the result is 512. For 512, a log that rounded
        	        // down to 8 still gives 512.
        	        return (1 << small) >= size ? (1 << small) : (1 << (small + 1));
        	    }

                /**
                 * Rotation in degrees about the Y axis. It is written by the UI-thread input
                 * handlers and read in onDrawFrame.
                 */
                public float mAngleX;
                /**
                 * Rotation in degrees about the X axis. Touch input keeps it between -18 and 18,
                 * but trackball input does not clamp it.
                 */
                public float mAngleY;
                private Cube mCube;
            }
    
    public void setAxesX(boolean axes){
    	// Records which axis the last trackball move mainly followed: true for X and false for Y.
    	this.axesX = axes;
    }
    
    @Override public boolean onTrackballEvent(MotionEvent e) {
       // Both axes are scaled by 18 and taken as absolute values only to decide which axis
       // dominates; the signed values are what move the angles.
       float dx = Math.abs(e.getX() * TRACKBALL_SCALE_FACTOR),
    		 dy = Math.abs(e.getY() * TRACKBALL_SCALE_FACTOR);
       // A move counts only when one axis is strictly larger and above 2.5 after scaling. For
       // example, x 0.2 and y 0.05 give 3.6 and 0.9, so mAngleX gains 3.6 and mAngleY gains 0.9.
       if(dx>dy && dx>2.5f){
    	      mRenderer.mAngleX += (e.getX() * TRACKBALL_SCALE_FACTOR);
              mRenderer.mAngleY += (e.getY() * TRACKBALL_SCALE_FACTOR);
              setAxesX(true);    	   
       }else if( dx<dy && dy>2.5f){
    	      mRenderer.mAngleX += (e.getX() * TRACKBALL_SCALE_FACTOR);
              mRenderer.mAngleY += (e.getY() * TRACKBALL_SCALE_FACTOR);
              setAxesX(false);
       }
       // A redraw is requested even when the move was too small to change an angle.
       requestRender();
       return true;
    }
    
    @Override public boolean onTouchEvent(MotionEvent e) {

    	float x = e.getX();
        float y = e.getY();
        switch (e.getAction()) {
        case MotionEvent.ACTION_MOVE:
            float dx = x - mPreviousX;
            float dy = y - mPreviousY;
            // Each axis has its own 2.5-pixel threshold per event. Because the previous position
            // is updated on every event, a slow drag whose steps stay under 2.5 pixels does not
            // turn the cube.
            if(Math.abs(dx)>2.5f){
	            mRenderer.mAngleX += dx;
	            // Java's remainder keeps the sign, so -370 becomes -10 and the angle stays between
	            // -360 and 360.
	            mRenderer.mAngleX = mRenderer.mAngleX%360;
            }
            if(Math.abs(dy)>2.5f){
	            mRenderer.mAngleY += dy;
	            mRenderer.mAngleY  = mRenderer.mAngleY%360;
	            // Vertical tilt is clamped to plus or minus 18 degrees, so a 20-pixel downward
	            // step from 0 ends at 18.
	            mRenderer.mAngleY  = Math.max(mRenderer.mAngleY, -18.0f);
	            mRenderer.mAngleY  = Math.min(mRenderer.mAngleY, 18.0f);
            }
            requestRender();
        }
        // Updating on every action, including DOWN, makes the first MOVE of a new gesture measure
        // from the touch point and not from where the last gesture ended.
        mPreviousX = x;
        mPreviousY = y;
        return true;
    }

    private CubeRenderer mRenderer;
    private float mPreviousX;
    private float mPreviousY;
    private Context m_ctx;
    private boolean axesX = true;

    private ArrayList<Bitmap> m_images = new ArrayList<Bitmap>();

    private final float TOUCH_SCALE_FACTOR = 9.0f / 16.0f;
    private final float TRACKBALL_SCALE_FACTOR = 18.0f;
}
