/*
 * Plays a video with Android's MediaPlayer into a SurfaceTexture and copies each new frame into a
 * GL texture supplied by the caller, giving Unity code a movie texture with play, pause, seek and
 * volume controls. BindTexture must run first, on the thread with the GL context current: it
 * creates the external texture, the SurfaceTexture, the quad buffers and the shader program. Load
 * then attaches a new player to that SurfaceTexture and prepares the source synchronously. The
 * decoder side signals new frames through onFrameAvailable, which sets a shared flag;
 * RenderObject, run on the GL thread, consumes the flag, lazily builds a framebuffer around the
 * caller's texture, draws a full-viewport quad into it and then restores the GL state it changed.
 * A StateType field mirrors the player lifecycle and decides which controls reach the player.
 */
package com.brilerix;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Registers itself as the player's completion, error, seek and prepared listener and as the
 * SurfaceTexture frame listener, so every callback updates this one object's _state and
 * _frameAvailable.
 */
public class MovieTexture implements SurfaceTexture.OnFrameAvailableListener , MediaPlayer.OnCompletionListener , MediaPlayer.OnErrorListener , MediaPlayer.OnSeekCompleteListener , MediaPlayer.OnPreparedListener {
	
	/**
	 * Lifecycle states kept in _state: Load moves through INITIALIZED, PREPARING and PREPARED,
	 * Play sets STARTED, Pause PAUSED, Stop STOPPED, the callbacks PLAYBACK_COMPLETED or ERROR,
	 * Unload END, and BindTexture resets to IDLE.
	 */
	public enum StateType {
		IDLE , INITIALIZED , PREPARING , PREPARED , STARTED , PAUSED , STOPPED , PLAYBACK_COMPLETED , ERROR , END
	}
	
    /**
     * Passes the quad position through unchanged and multiplies each texture coordinate by
     * textureMatrix, the SurfaceTexture transform, so the decoder's crop and orientation are
     * applied when sampling.
     */
    private static final String VERTEX_SHADER_CODE = 
    	"attribute vec4 position;" +
        "attribute mediump vec4 textureCoordinate;" +
        "varying mediump vec2 coordinate;" +
        "uniform mat4 textureMatrix;" +
        "void main() {" +
        "vec4 temp = vec4(textureCoordinate.x, textureCoordinate.y, 1, 1); coordinate = (textureMatrix * temp).xy; gl_Position = position;" +
        "}";
    
    /**
     * The extension directive ends in a newline because a preprocessor line must stand alone;
     * samplerExternalOES is needed to sample the external texture that SurfaceTexture fills.
     */
    private static final String FRAGMENT_SHADER_CODE = 
        "#extension GL_OES_EGL_image_external : require\n" +
        "varying highp vec2 coordinate;" +
        "uniform samplerExternalOES texture;" +
        "void main () {" +
        "gl_FragColor = texture2D(texture, coordinate);" +
        "}";

	
	private static float SQUARE_SIZE = 1.0f;
    /**
     * Corners of a quad spanning all of clip space from -1 to 1 in counter-clockwise order, so
     * with the viewport set to the video size the draw covers the whole target texture.
     */
    private static float[] SQUARE_COORDS = {
          -SQUARE_SIZE, -SQUARE_SIZE,
           SQUARE_SIZE, -SQUARE_SIZE,
           SQUARE_SIZE, SQUARE_SIZE,
          -SQUARE_SIZE, SQUARE_SIZE
    };   
        
    /**
     * One texture coordinate per corner of SQUARE_COORDS, from (0,0) at bottom left to (1,1) at
     * top right, before textureMatrix adjusts them.
     */
    private float[] TEXTURE_COORDS = { 
    		0.0f, 0.0f, 
			1.0f, 0.0f, 
			1.0f, 1.0f, 
			0.0f, 1.0f
	};
    
     /**
      * Two triangles, 0-1-2 and 0-2-3, that together cover the quad; RenderObject draws all six
      * indices.
      */
     private short[] SQUARE_INDICES = {
			0, 1, 2, 
			0, 2, 3
    };
     
     /**
      * GL names of the shaders and program; zero means none, which _UnloadShaders relies on.
      */
     private int _vertexShaderHandle;
     private int _fragmentShaderHandle;
     private int _shaderProgramHandle;
     /**
      * Locations looked up in loadShaders after linking; RenderObject sets the sampler, the matrix
      * and both attributes through them.
      */
     private int _textureParamHandle;
     private int _textureTranformHandle;
     private int _textureCoordinateHandle;
     private int _positionHandle;
     
     /**
      * Direct buffers in native byte order built by _CreateBuffer from the three arrays above;
      * glVertexAttribPointer and glDrawElements read client memory from them starting at position
      * zero.
      */
     private ShortBuffer _squareIndiceBuffer;
     private FloatBuffer _squareVertexCoordsBuffer;
     private FloatBuffer _squareTextureCoordsBuffer;	
	
	/**
	 * Read from the player when the framebuffer is first built; sizes both the target texture
	 * storage and the draw viewport.
	 */
	private int _videoWidth = 0;
	private int _videoHeight = 0;

	
	/**
	 * The caller's GL_TEXTURE_2D name that frames are copied into; zero after UnBindeTexture.
	 */
	private int _nativeTextureID = 0;
	
	/**
	 * One-slot arrays because the GL gen and delete calls fill and read int arrays; slot 0 of
	 * _frameBufferHandleArray is zero when no framebuffer exists, which RenderObject checks to
	 * build one.
	 */
	private int[] _surfaceTextureHandleArray = new int[1];
	private int[] _frameBufferHandleArray = new int[1];

	
	/**
	 * Column-major 4x4 matrix filled by getTransformMatrix after each updateTexImage and uploaded
	 * untransposed as textureMatrix.
	 */
	private float[] _videoTextureMatrix = new float[16];
	
	private SurfaceTexture _videoSurfaceTexture = null;
	private MediaPlayer _mediaPlayer = null;
	
	/**
	 * Raised by the SurfaceTexture callback and cleared by RenderObject after it latches the
	 * frame; the callback's write and RenderObject's clear both happen under this object's lock.
	 */
	private boolean _frameAvailable = false;
	private StateType _state =  StateType.IDLE;	
	
	/**
	 * Kept so settings made before Load still apply: Play sets looping and volume on the player
	 * each time it starts it.
	 */
	private boolean _isLooping = false;
	private float _normalizedVolume  = 1.0f;
	
	/**
	 * _volumeMagByDistance scales both channels and _normalizedAudioPan picks the balance,
	 * positive values favouring the right channel; both are used only while _enable3DSound is
	 * true.
	 */
	private boolean _enable3DSound = false;
	private float _volumeMagByDistance = 1.0f;
	private float _normalizedAudioPan = 0.0f;
	/**
	 * Expansion file versions passed to APKExpansionSupport for obb: urls; SetObbVersion has to
	 * run before Load to change them.
	 */
	private int _patchVersion = 1;
	private int _mainVersion = 1;
	
	public static MovieTexture createInstance()
	{
		return new MovieTexture();
	}
	
	/**
	 * Replaces any current player with a new one attached to the SurfaceTexture, selects a source
	 * by url prefix and prepares it synchronously, so the caller blocks until the media is ready.
	 * The surface is built from _videoSurfaceTexture, so BindTexture has to run before Load.
	 */
	public void Load( String url ) throws Exception
	{
		// Unload releases the old player and nulls the field, so the block below builds a fresh
		// player on every call.
		Unload();
		Log.d("Unity", String.format( "MovieTexture LoadAsync  : %s" , url));
		if( this._mediaPlayer == null )
		{			
			this._mediaPlayer = new MediaPlayer();
			this._mediaPlayer.setSurface( new Surface( this._videoSurfaceTexture ));
			this._mediaPlayer.setOnCompletionListener(this);
			this._mediaPlayer.setOnErrorListener(this);
			this._mediaPlayer.setOnSeekCompleteListener(this);
			this._mediaPlayer.setOnPreparedListener(this);
			this._state = StateType.INITIALIZED;	
		}
	
		this._mediaPlayer.reset();
		
		// For jar: urls the asset path is taken from nine characters past the "!/" marker and
		// opened through the activity's AssetManager; offset and length select that entry inside
		// the package file.
		if (url.startsWith("jar:")) {
			final AssetFileDescriptor afd = UnityPlayer.currentActivity.getAssets().openFd(url.substring(url.indexOf("!/") + 9));
			this._mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		} else if( url.startsWith("obb:") ){
			// obb: urls name an entry in the expansion zip for _mainVersion and _patchVersion with
			// the 4-character prefix stripped, e.g. "obb:movies/intro.mp4" looks up
			// "movies/intro.mp4".
			try {
				ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(UnityPlayer.currentActivity.getApplicationContext(), _mainVersion, _patchVersion);
				String fileName = url.substring(4);
			    AssetFileDescriptor fd = expansionFile.getAssetFileDescriptor(fileName);
			    this._mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			    fd.close();
				Log.d("Unity", "opened obb file OK " + fileName);
			}
			catch( IOException ex ) {
				ex.printStackTrace();
				Log.d("Unity", "obb file wan't opened correctly " );
				throw ex;
			}
		} else {			
			// Any other string goes straight to MediaPlayer as a path or URI.
			this._mediaPlayer.setDataSource(url);
		}
		
		
        
		// PREPARING holds only during the blocking prepare(); if prepare throws, _state stays
		// PREPARING, which none of Play, Stop, Pause or SeekTo accepts.
		this._state = StateType.PREPARING;
		this._mediaPlayer.prepare();
		this._state = StateType.PREPARED;
	}
	
	/**
	 * Releases the player and marks END; with no player it only sets END, which Load relies on for
	 * its first call.
	 */
	public void Unload()
	{
		Log.d("Unity", "MovieTexture Unload" );
		if( this._mediaPlayer != null )
		{
			this._mediaPlayer.release();
			this._mediaPlayer = null;
		}	
		
		this._state =  StateType.END;
	}

	public void SetObbVersion( int versionMain, int versionPatch ){
		this._mainVersion = versionMain;
		this._patchVersion = versionPatch;
	}
	
	
	/**
	 * Tears down any previous GL objects, records the caller's texture and builds a new
	 * SurfaceTexture, shaders and quad buffers; every GL call here needs the GL context current on
	 * the calling thread. Only Load attaches a player to the SurfaceTexture created here.
	 */
	public void BindTexture( int nativeTextureID_ )
	{
		this.UnBindeTexture();
		this._state =  StateType.IDLE;
		Log.d("Unity", String.format( "MovieTexture BindTexture textureID_ : %d" , nativeTextureID_ ));
		this._nativeTextureID = nativeTextureID_;	
		this._CreateSurfaceTexture();	
	}

	/**
	 * Builds only when no SurfaceTexture exists, which after UnBindeTexture in BindTexture is
	 * always so. The external texture gets linear filtering and is unbound before SurfaceTexture
	 * takes it, and onFrameAvailable is registered before any player can produce frames.
	 */
	private void _CreateSurfaceTexture()
	{
		if( this._videoSurfaceTexture == null )
		{
			this._CreateBuffer();
			
			GLES20.glGenTextures ( 1, this._surfaceTextureHandleArray , 0 );	    	
			this._CheckGlError ("Texture generate");     
			
	        GLES20.glBindTexture (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this._surfaceTextureHandleArray[0]);
	        this._CheckGlError ("Texture bind");       
	        
	        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

			this._videoSurfaceTexture = new SurfaceTexture( this._surfaceTextureHandleArray[0] );
	        this._videoSurfaceTexture.setOnFrameAvailableListener( this );
	        this._frameAvailable = false; 
	        
	        Log.d("Unity", "MovieTexture create VideoSurfaceTexture" );
	        
	        this.loadShaders();         
		}	
	}
	
	/**
	 * Releases the SurfaceTexture and its GL texture, deletes the program, shaders and framebuffer
	 * and zeroes their handles, so a later RenderObject finds no framebuffer and a later
	 * BindTexture starts fresh. The caller's texture itself is not deleted; only its stored name
	 * is cleared.
	 */
	public void UnBindeTexture()
	{		
		if( this._videoSurfaceTexture != null )
		{
			this._videoSurfaceTexture.release();
			this._videoSurfaceTexture = null;	
			GLES20.glDeleteTextures( 1, this._surfaceTextureHandleArray, 0 );
		}		
		this._UnloadShaders();

		this._DeleteFrameBufferObject();		
		this._frameAvailable = false;
		this._nativeTextureID = 0;

	}
	/**
	 * Compiles both shaders, links them and caches the attribute and uniform locations
	 * RenderObject uses. A link failure is only logged with the program info log; the locations
	 * are still looked up and the program handle is kept.
	 */
	private void loadShaders()
	{
	    this._vertexShaderHandle = GLES20.glCreateShader (GLES20.GL_VERTEX_SHADER);
	    GLES20.glShaderSource (this._vertexShaderHandle, MovieTexture.VERTEX_SHADER_CODE);
	    GLES20.glCompileShader (this._vertexShaderHandle);
	    this._CheckGlError ("Vertex shader compile");
	   
	    this._fragmentShaderHandle = GLES20.glCreateShader (GLES20.GL_FRAGMENT_SHADER);
	    GLES20.glShaderSource (this._fragmentShaderHandle, MovieTexture.FRAGMENT_SHADER_CODE);
	    GLES20.glCompileShader (this._fragmentShaderHandle);
	    this._CheckGlError ("Pixel shader compile");
	    
	    this._shaderProgramHandle = GLES20.glCreateProgram ();
	    GLES20.glAttachShader (this._shaderProgramHandle, this._vertexShaderHandle);
	    GLES20.glAttachShader (this._shaderProgramHandle, this._fragmentShaderHandle);
	    GLES20.glLinkProgram (this._shaderProgramHandle);
	    this._CheckGlError ("Shader program compile");
	    
	    int[] status = new int[1];
	    GLES20.glGetProgramiv (this._shaderProgramHandle, GLES20.GL_LINK_STATUS, status, 0);
	    if (status[0] != GLES20.GL_TRUE) {
			String error = GLES20.glGetProgramInfoLog (this._shaderProgramHandle);
			Log.e("Unity", "Error while linking program:\n" + error);
	    }
	    
	    this._textureParamHandle = GLES20.glGetUniformLocation(this._shaderProgramHandle, "texture");
	    this._textureCoordinateHandle = GLES20.glGetAttribLocation(this._shaderProgramHandle, "textureCoordinate");
	    this._positionHandle = GLES20.glGetAttribLocation(this._shaderProgramHandle, "position");
	    this._textureTranformHandle = GLES20.glGetUniformLocation(this._shaderProgramHandle, "textureMatrix");
	}
	
	/**
	 * Deletes only handles above zero and zeroes each one, so repeated calls, as from successive
	 * UnBindeTexture calls, delete nothing twice.
	 */
	private void _UnloadShaders ()
	{
	    if (this._shaderProgramHandle > 0) {
	    	GLES20.glDeleteProgram (this._shaderProgramHandle);
	    	this._shaderProgramHandle = 0;
	    }
	    if (this._vertexShaderHandle > 0) {
	    	GLES20.glDeleteShader (this._vertexShaderHandle);
	    	this._vertexShaderHandle = 0;
	    }
	    if (this._fragmentShaderHandle > 0) {
	    	GLES20.glDeleteShader (this._fragmentShaderHandle);
	    	this._fragmentShaderHandle = 0;
	    }
	}

	
	/**
	 * Copies the index, vertex and texture coordinate arrays into direct buffers sized as element
	 * count times element bytes (6 shorts give 12 bytes, 8 floats give 32), and rewinds each to
	 * position 0 so GL reads from the first element.
	 */
	private void _CreateBuffer()
	{
    	// initialize byte buffer for the draw list
    	ByteBuffer indexTempBuffer = ByteBuffer.allocateDirect(this.SQUARE_INDICES.length * Short.BYTES);
    	// Native order so GL reads the values as the platform lays them out.
    	indexTempBuffer.order(ByteOrder.nativeOrder());
    	this._squareIndiceBuffer = indexTempBuffer.asShortBuffer();
    	this._squareIndiceBuffer.put(this.SQUARE_INDICES);
    	this._squareIndiceBuffer.position(0);
		

        ByteBuffer bb = ByteBuffer.allocateDirect(MovieTexture.SQUARE_COORDS.length * Float.BYTES);
        bb.order(ByteOrder.nativeOrder());
        this._squareVertexCoordsBuffer = bb.asFloatBuffer();
        this._squareVertexCoordsBuffer.put(MovieTexture.SQUARE_COORDS);
        this._squareVertexCoordsBuffer.position(0);
        
   	
    	
        ByteBuffer texturebb = ByteBuffer.allocateDirect(this.TEXTURE_COORDS.length * Float.BYTES);
        texturebb.order(ByteOrder.nativeOrder());
        this._squareTextureCoordsBuffer = texturebb.asFloatBuffer();
        this._squareTextureCoordsBuffer.put(this.TEXTURE_COORDS);
        this._squareTextureCoordsBuffer.position(0);

	}
	
	/**
	 * Gives the caller's texture RGB 565 storage of the video size, attaches it as colour
	 * attachment 0 of a new framebuffer and clears it with the current clear colour. Texture unit
	 * 0 is left active with the target texture bound to GL_TEXTURE_2D.
	 */
	private void _CreateFrameBufferObject( int targetTextureID_ ,  int width_ , int height_ )
	{
		int[] prevFrameBuffer = new int[1];
		GLES20.glGetIntegerv( GLES20.GL_FRAMEBUFFER_BINDING , prevFrameBuffer , 0 );
		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D , targetTextureID_ );
		// A null data pointer allocates storage without uploading pixels, so the glClear below
		// gives the texture defined content before the first draw.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width_, height_, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null );
		
		GLES20.glGenFramebuffers( 1 ,  this._frameBufferHandleArray ,  0 );
		this._CheckGlError ("_CreateTargetTextureFrameBufferObject glGenFramebuffers ");	
		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER , this._frameBufferHandleArray[0] );
		this._CheckGlError ("_CreateTargetTextureFrameBufferObject glBindFramebuffer ");
		
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER , GLES20.GL_COLOR_ATTACHMENT0 , GLES20.GL_TEXTURE_2D ,  targetTextureID_ , 0);
		this._CheckGlError ("_CreateTargetTextureFrameBufferObject glFramebufferTexture2D ");
				
		GLES20.glClear ( GLES20.GL_COLOR_BUFFER_BIT );
		// Binds back whatever was bound before, which RenderObject then saves and restores.
		GLES20.glBindFramebuffer ( GLES20.GL_FRAMEBUFFER, prevFrameBuffer[0] );
		
		Log.d("Unity", String.format( "CreateFrameBufferObject Texture:%d Width:%d Height:%d" , targetTextureID_ , width_ , height_  ) );
	}
    
    /**
     * Zeroing the slot makes RenderObject rebuild the framebuffer on the next frame.
     */
    private void _DeleteFrameBufferObject()
    {
        if (this._frameBufferHandleArray[0] > 0) {
        	GLES20.glDeleteFramebuffers ( 1, this._frameBufferHandleArray , 0 );
        	this._frameBufferHandleArray[0] = 0;
        }    	
    }
	
	// Slots in the int and boolean arrays that hold the GL state saved before rendering
	private enum PrevBindingType
	{		
		/**
		 * Integer slots 0 to 8; the viewport takes four consecutive slots 5 to 8 because
		 * glGetIntegerv writes all four values from its offset, and INT_MAX, 9, is the array
		 * length.
		 */
		GL_FRAMEBUFFER_BINDING ( 0 ) ,  
		GL_CURRENT_PROGRAM ( 1 ) , 
		GL_ARRAY_BUFFER_BINDING ( 2 ) ,
		GL_ELEMENT_ARRAY_BUFFER_BINDING ( 3 ) ,
		GL_TEXTURE_BINDING_2D ( 4 ) , 
		GL_VIEWPORT0 ( 5 ) ,
		GL_VIEWPORT1 ( 6 ) ,
		GL_VIEWPORT2 ( 7 ) ,
		GL_VIEWPORT3 ( 8 ) ,
		INT_MAX ( 9 ) ,
		/**
		 * Boolean slots restart at 0 for the separate array, with BOOL_MAX, 4, as its length.
		 */
		GL_BLEND ( 0 ) ,
		GL_DEPTH_TEST ( 1 ) ,
		GL_CULL_FACE_MODE ( 2 ) , 
		GL_DEPTH_WRITEMASK ( 3 ) ,
		BOOL_MAX ( 4 ) ;

		private final int _intValue;

		PrevBindingType(int value) { _intValue = value; }

		public int GetINTValue() { return _intValue; }
	}
	
	/**
	 * Does nothing until onFrameAvailable has flagged a frame. Otherwise it builds the framebuffer
	 * on the first frame, saves the GL state it will touch, latches the newest frame into the
	 * external texture, draws the quad into the caller's texture at video resolution, then puts
	 * back the saved buffer bindings, viewport, program, capabilities and framebuffer.
	 */
	public void RenderObject()
	{
		if( this._frameAvailable == true )
		{
			// Video size comes from the player when the first frame arrives; e.g. a 1280x720 video
			// yields a 1280x720 target texture and viewport.
			if (this._frameBufferHandleArray[0] <= 0) {
				this._videoWidth = this._mediaPlayer.getVideoWidth();
				this._videoHeight = this._mediaPlayer.getVideoHeight();
				this._CreateFrameBufferObject( this._nativeTextureID ,  this._videoWidth , this._videoHeight ) ;
			}
								
			int[] prevHandler = new int[ PrevBindingType.INT_MAX.GetINTValue() ];
			boolean[] prevEnable = new boolean[ PrevBindingType.BOOL_MAX.GetINTValue() ];	
			// Clears any pending GL error so the _CheckGlError calls below report only errors
			// raised in this method.
			GLES20.glGetError();
			GLES20.glGetIntegerv( GLES20.GL_FRAMEBUFFER_BINDING , prevHandler , PrevBindingType.GL_FRAMEBUFFER_BINDING.GetINTValue() );
			GLES20.glGetIntegerv( GLES20.GL_CURRENT_PROGRAM , prevHandler , PrevBindingType.GL_CURRENT_PROGRAM.GetINTValue() );
			// Fills the four viewport slots 5 through 8 as x, y, width and height.
			GLES20.glGetIntegerv( GLES20.GL_VIEWPORT , prevHandler  , PrevBindingType.GL_VIEWPORT0.GetINTValue());
			GLES20.glGetIntegerv( GLES20.GL_ARRAY_BUFFER_BINDING , prevHandler , PrevBindingType.GL_ARRAY_BUFFER_BINDING.GetINTValue() ) ;
			GLES20.glGetIntegerv( GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING , prevHandler , PrevBindingType.GL_ELEMENT_ARRAY_BUFFER_BINDING.GetINTValue() );
			GLES20.glGetIntegerv( GLES20.GL_TEXTURE_BINDING_2D , prevHandler , PrevBindingType.GL_TEXTURE_BINDING_2D.GetINTValue() );
			GLES20.glGetBooleanv( GLES20.GL_BLEND , prevEnable , PrevBindingType.GL_BLEND.GetINTValue() );
			GLES20.glGetBooleanv( GLES20.GL_DEPTH_TEST , prevEnable , PrevBindingType.GL_DEPTH_TEST.GetINTValue() );
			GLES20.glGetBooleanv( GLES20.GL_CULL_FACE , prevEnable , PrevBindingType.GL_CULL_FACE_MODE.GetINTValue() );
			GLES20.glGetBooleanv( GLES20.GL_DEPTH_WRITEMASK, prevEnable , PrevBindingType.GL_DEPTH_WRITEMASK.GetINTValue()  );

			GLES20.glBindFramebuffer ( GLES20.GL_FRAMEBUFFER, this._frameBufferHandleArray[0] );
			this._CheckGlError ("glBindFramebuffer this._frameBufferIDArray[0]");
			
			GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES , this._surfaceTextureHandleArray[0] );
			this._CheckGlError ("glBindTexture this._surfaceTextureIDArray[0]");
			
			// updateTexImage and the flag reset share the lock with onFrameAvailable, so a frame
			// signalled during the update sets the flag again after the reset rather than being
			// lost.
			synchronized ( this ) 
			{
				try {
					this._videoSurfaceTexture.updateTexImage();	
				} catch( Exception exception_ ) {
					Log.e("Unity", "MovieTextureException" , exception_);
				}
				
				this._CheckGlError ("RenderObject::updateTexImage " );
				this._videoSurfaceTexture.getTransformMatrix( this._videoTextureMatrix );
				this._frameAvailable = false;
			}

			// Blend, depth test, culling and depth writes are turned off and buffer objects
			// unbound, so the quad overwrites every target pixel and the attribute pointers read
			// the client-side buffers.
			GLES20.glViewport ( 0, 0, this._videoWidth , this._videoHeight );
			GLES20.glDisable ( GLES20.GL_BLEND );  		
			GLES20.glDisable ( GLES20.GL_DEPTH_TEST );
			GLES20.glDisable ( GLES20.GL_CULL_FACE );   
			GLES20.glDepthMask ( false );		
			GLES20.glBindBuffer ( GLES20.GL_ARRAY_BUFFER, 0 );
			GLES20.glBindBuffer ( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );
	  			
			GLES20.glUseProgram (this._shaderProgramHandle);
			this._CheckGlError ("glUseProgram ");
			
			// The sampler reads texture unit 0, where the external texture was bound above.
			GLES20.glUniform1i ( this._textureParamHandle , 0 );
			this._CheckGlError ("glUniform1i textureParamHandle");
			
			GLES20.glEnableVertexAttribArray ( this._positionHandle );
			GLES20.glVertexAttribPointer ( this._positionHandle, 2, GLES20.GL_FLOAT, false, 0, this._squareVertexCoordsBuffer);
			this._CheckGlError ("glVertexAttribPointer glVertexAttribPointer");
			
			GLES20.glEnableVertexAttribArray ( this._textureCoordinateHandle );
			GLES20.glVertexAttribPointer ( this._textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, this._squareTextureCoordsBuffer);
			this._CheckGlError ("glVertexAttribPointer textureCoordinateHandle");

			GLES20.glUniformMatrix4fv( this._textureTranformHandle, 1, false , this._videoTextureMatrix, 0);

			// Six unsigned short indices from the client buffer form the two triangles.
			GLES20.glDrawElements ( GLES20.GL_TRIANGLES, this.SQUARE_INDICES.length, GLES20.GL_UNSIGNED_SHORT, this._squareIndiceBuffer);

			// Restores from the saved slots, with the framebuffer binding put back last.
			GLES20.glBindBuffer ( GLES20.GL_ARRAY_BUFFER ,  prevHandler[ PrevBindingType.GL_ARRAY_BUFFER_BINDING.GetINTValue() ] );
			GLES20.glBindBuffer ( GLES20.GL_ELEMENT_ARRAY_BUFFER ,  prevHandler[ PrevBindingType.GL_ELEMENT_ARRAY_BUFFER_BINDING.GetINTValue() ] );
			
			GLES20.glViewport (
				prevHandler[ PrevBindingType.GL_VIEWPORT0.GetINTValue() ],
				prevHandler[ PrevBindingType.GL_VIEWPORT1.GetINTValue() ],
				prevHandler[ PrevBindingType.GL_VIEWPORT2.GetINTValue() ],
				prevHandler[ PrevBindingType.GL_VIEWPORT3.GetINTValue() ]
			);
		 
			GLES20.glUseProgram (  prevHandler[ PrevBindingType.GL_CURRENT_PROGRAM.GetINTValue() ] );


			if( prevEnable[PrevBindingType.GL_BLEND.GetINTValue()] ) 
			{
				GLES20.glEnable ( GLES20.GL_BLEND ); 
			} else { 
				GLES20.glDisable ( GLES20.GL_BLEND ); 
			}
			
			if( prevEnable[PrevBindingType.GL_DEPTH_TEST.GetINTValue()] ) 
			{
				GLES20.glEnable ( GLES20.GL_DEPTH_TEST ); 
			} else { 
				GLES20.glDisable ( GLES20.GL_DEPTH_TEST ); 
			}
			
			if ( prevEnable[PrevBindingType.GL_CULL_FACE_MODE.GetINTValue()] ) 
			{
				GLES20.glEnable ( GLES20.GL_CULL_FACE ); 
			} else { 
				GLES20.glDisable ( GLES20.GL_CULL_FACE ); 
			}
			
			GLES20.glDepthMask(  prevEnable[PrevBindingType.GL_DEPTH_WRITEMASK.GetINTValue()] );				
			GLES20.glBindFramebuffer(  GLES20.GL_FRAMEBUFFER, prevHandler[ PrevBindingType.GL_FRAMEBUFFER_BINDING.GetINTValue() ]  );
		}
	}
	
	/**
	 * Starts from PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED or STOPPED, applying the stored
	 * looping flag and plain _normalizedVolume on both channels each time; from STOPPED it
	 * continues at the kept position because Stop only pauses.
	 */
	public void  Play()
	{
		Log.d("Unity", "MovieTexture Play" );
		if( this._mediaPlayer != null )
		{
			if( StateType.PREPARED == this._state || 
				StateType.STARTED == this._state || 
				StateType.PAUSED == this._state || 
				StateType.PLAYBACK_COMPLETED == this._state || 
				StateType.STOPPED == this._state )
			{
				this._mediaPlayer.setLooping( this._isLooping );
		    	this._mediaPlayer.setVolume(  this._normalizedVolume ,  this._normalizedVolume );
				this._mediaPlayer.start();
				this._state = StateType.STARTED;
			}
		}
	}
	
	/**
	 * Pauses the player and records STOPPED, keeping the position; Play and GetDuration still
	 * accept STOPPED, while Pause and SeekTo do not.
	 */
	public void Stop()
	{
		Log.d("Unity", "MediaPlayerHelper Stop" );
        if( this._mediaPlayer != null )
        {
        	if( StateType.STARTED == this._state || 
				StateType.PAUSED == this._state || 
				StateType.PLAYBACK_COMPLETED == this._state ||
				StateType.STOPPED == this._state  )       	
        	{
        		this._mediaPlayer.pause();
        		this._state = StateType.STOPPED;
        	}		
        }

	}
	
	/**
	 * Only STARTED, PAUSED or PLAYBACK_COMPLETED reach the player; any other state, STOPPED
	 * included, leaves everything unchanged.
	 */
	public void Pause()
	{
        if( this._mediaPlayer != null )
        {
        	if( StateType.STARTED == this._state || 
				StateType.PAUSED == this._state || 
				StateType.PLAYBACK_COMPLETED == this._state  )       	
        	{
        		this._mediaPlayer.pause();
        		this._state = StateType.PAUSED;
        	}		
        }
	}
    
    /**
     * Resume is Play, so it also starts from PREPARED, STOPPED or PLAYBACK_COMPLETED.
     */
    public void Resume()
    {
    	this.Play();
    }
	
    /**
     * Only raises the flag; all GL work waits for RenderObject on the GL thread.
     */
    @Override
    public void onFrameAvailable( SurfaceTexture surfaceTexture ) 
    { 
    	synchronized (this) 
    	{		
    		this._frameAvailable = true;
		}
    }
	
	/**
	 * Drains every queued GL error, logging each with the operation label, so one call empties the
	 * queue.
	 */
	public void _CheckGlError( String op ) 
	{
		int error;
		while (( error = GLES20.glGetError() ) != GLES20.GL_NO_ERROR) {
			Log.e("Unity", "GL ERROR:" + op + ": glError " + GLUtils.getEGLErrorString(error));
		}
	}
	
	/**
	 * Seeks in PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETED without changing _state; the
	 * position is in milliseconds and onSeekComplete logs the result.
	 */
	public void SeekTo( int timeMS_ )
	{
        if( this._mediaPlayer != null )
        {
        	if( StateType.PREPARED == this._state || 
    			StateType.STARTED == this._state || 
    			StateType.PAUSED == this._state || 
    			StateType.PLAYBACK_COMPLETED == this._state  )       	
        	{
        		this._mediaPlayer.seekTo( timeMS_ );     		
        	}	
        }
	}
	
	/**
	 * Stores the level for later Play calls and reapplies the channel gains now through
	 * _ChangeVolume.
	 */
	public void SetVolume( float normalizeVolume_ )
	{
		this._normalizedVolume = normalizeVolume_;
		this._ChangeVolume();
	}
	
	/**
	 * Stores distance gain and pan and reapplies them; they change the output only while 3D sound
	 * is enabled.
	 */
	public void Set3DSoundVolumeMag( float volumeMagByDistance_ , float normalizedAudioPan_ )
	{
		this._volumeMagByDistance = volumeMagByDistance_;
		this._normalizedAudioPan = normalizedAudioPan_;
		this._ChangeVolume();
	}
	
	/**
	 * Without 3D sound both channels get _normalizedVolume. Values are kept when no player exists,
	 * but only this method applies the 3D gains, so one of the setters has to run after Load for
	 * them to take effect.
	 */
	private void _ChangeVolume()
	{
		float left = this._normalizedVolume;				
		float right = this._normalizedVolume;
		if( this._enable3DSound == true )
		{
			// Both branches reduce to left = v*m*(0.5 - pan/2) and right = v*m*(0.5 + pan/2). For
			// example, v=1, m=0.8 and pan=0.5 give left 0.2 and right 0.6, and pan=0 gives 0.4 each.
			if( this._normalizedAudioPan >= 0 )
			{			//右				
				left = this._normalizedVolume * this._volumeMagByDistance * ( 0.5f - this._normalizedAudioPan *0.5f );
				right = this._normalizedVolume * this._volumeMagByDistance *  ( 0.5f + this._normalizedAudioPan*0.5f );
			} else if( this._normalizedAudioPan < 0 ) {			//左
				left = this._normalizedVolume * this._volumeMagByDistance * ( 0.5f + -this._normalizedAudioPan*0.5f );
				right = this._normalizedVolume * this._volumeMagByDistance * ( 0.5f - -this._normalizedAudioPan * 0.5f );
        	}
		}
        if( this._mediaPlayer != null )
        {
        	this._mediaPlayer.setVolume(  left , right );
        }
	}
	/**
	 * Only stores the flag; the channel gains change on the next SetVolume or Set3DSoundVolumeMag
	 * call.
	 */
	public void SetEnable3DSound( boolean enable_ )
	{
		this._enable3DSound = enable_;
	}
	
	/**
	 * Applied at once when a player exists and again by every Play.
	 */
	public void SetLooping( boolean loop_ )
	{
		this._isLooping = loop_;
		if( this._mediaPlayer != null )
		{
			this._mediaPlayer.setLooping( this._isLooping );			
		}
	}
	
	/**
	 * True only in STARTED.
	 */
	public boolean IsPlaying()
	{
		return !this.IsPaused() && StateType.STARTED == this._state;
	}
	
	public boolean IsPaused()
	{
		return StateType.PAUSED == this._state;
	}
	
	public boolean IsCompletedPlay()
	{
		return StateType.PLAYBACK_COMPLETED == this._state;
	}
	
	public boolean IsLooping()
	{
		return this._isLooping;
	}
	
	/**
	 * Returns 0 unless a player exists in PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED or
	 * STOPPED; otherwise the player's duration in milliseconds.
	 */
	public int GetDuration()
	{
		int result = 0;
		if( this._mediaPlayer != null && (
			StateType.PREPARED == this._state || 
			StateType.STARTED == this._state || 
			StateType.PAUSED == this._state || 
			StateType.PLAYBACK_COMPLETED == this._state || 
			StateType.STOPPED== this._state ) )			
		{
			result = this._mediaPlayer.getDuration();
		}
		return result;
	}
	
	/**
	 * This getter and the two below query the player in any state except ERROR and return 0 when
	 * there is no player.
	 */
	public int GetCurrentPosition()
	{
		int result = 0;
		if( this._mediaPlayer != null && StateType.ERROR != this._state  )			
		{
			result = this._mediaPlayer.getCurrentPosition();
		}
		return result;		
	}
	
	public int GetWidth()
	{
		int result = 0;
		if( this._mediaPlayer != null && StateType.ERROR != this._state  )			
		{
			result = this._mediaPlayer.getVideoWidth();
		}
		
		return result;
	}
	
	public int GetHeight()
	{
		int result = 0;
		if( this._mediaPlayer != null && StateType.ERROR != this._state  )			
		{
			result = this._mediaPlayer.getVideoHeight();
		}
		
		return result;
	}


	/**
	 * Handles only the current player: sets ERROR, which Play, Pause, Stop, SeekTo and the getters
	 * all refuse, logs a readable cause with the extra code, and returns true so MediaPlayer does
	 * not go on to call onCompletion. Callbacks from any other player return false.
	 */
	@Override
	public boolean onError( MediaPlayer mediaPlayer_ , int errorCode_ , int extra_ ) {
        boolean isErrorHandled = false;
		if( mediaPlayer_ == this._mediaPlayer )
		{
			this._state = StateType.ERROR;
			String errorDesc;
			switch (errorCode_) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				errorDesc = "Media server died";
				break;
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				errorDesc = "The video is streamed and its container is not valid for progressive playback";
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				errorDesc = "Unspecified media player error";
				break;
			default:
				errorDesc = "Unknown error " + errorCode_;
			}
			Log.e( "Unity", "Error while opening the file. Unloading the media player (" +
                  errorDesc + ", " + extra_ + ")" );
			isErrorHandled = true;

		}

		return isErrorHandled;
	}


	/**
	 * Ignores callbacks from a released player; PLAYBACK_COMPLETED is accepted by Play, Pause,
	 * Stop and SeekTo.
	 */
	@Override
	public void onCompletion( MediaPlayer mediaPlayer_ ) {
        if( mediaPlayer_ == this._mediaPlayer )
        {
        	this._state = StateType.PLAYBACK_COMPLETED;
        	Log.d( "Unity" , "MediaPlayer onCompletion ");
        }

	}


	/**
	 * Only logs the new position, and only for the current player.
	 */
	@Override
	public void onSeekComplete( MediaPlayer mediaPlayer_ ) {
        if( mediaPlayer_ == this._mediaPlayer )
        {    	
        	Log.d( "Unity" , String.format( "MediaPlayer onSeekComplete %d" ,  this._mediaPlayer.getCurrentPosition() )  );
        }
		
	}	
	
	public StateType GetCurrentState()
	{
		return this._state;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer_) 
	{
		// Load sets PREPARED itself after its synchronous prepare(), and Play may have moved on
		// since, so this callback sets PREPARED only while Load has not yet set it.
		if( mediaPlayer_ == this._mediaPlayer )
        {
			if( StateType.PREPARING == this._state )
			{
				this._state = StateType.PREPARED;
			}
			   Log.d( "Unity" , "MediaPlayer onPrepared" );
        }
	}
}
