/*
 * Manages three OpenGL framebuffers (A, B and Cache), each paired with a color texture of the same
 * target size, plus a source texture uploaded from a Bitmap at its own size. The constructor
 * generates all three framebuffer names at once, so it needs a current GL context. createTexture
 * allocates the textures and attaches each one to its framebuffer. loadTexture rebuilds the
 * A/B/Cache set only when the target size changes, then uploads the source image. The swap methods
 * exchange framebuffer and texture handles together, so each texture stays with its framebuffer.
 * release deletes everything and resets the sizes.
 */
package com.renvozo.core.openglView;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

public class DoubleBuffer {
    private static final String TAG = "DoubleBuffer";

    /**
     * GL framebuffer names, where 0 means not generated. createFBO and createTexture rely on all
     * three being 0 together.
     */
    private int _fboA = 0;
    private int _fboB = 0;
    private int _fboCache = 0;
    /**
     * Holds the uploaded Bitmap at _srcWidth x _srcHeight, independent of the A/B/Cache size.
     */
    private int _textureSrc = 0;
    private int _textureA = 0;
    private int _textureB = 0;
    private int _textureCache = 0;
    private int _srcWidth = 0; // source image width
    private int _srcHeight = 0; // source image height
    private int _width = 0; // target buffer width
    private int _height = 0; // target buffer height
    /**
     * Set after textures are rebuilt or an image is uploaded, and cleared only by release.
     */
    private boolean _isTextureAValid = false;
    /**
     * Read only by createTexture. When false, that texture is not allocated. Change these through
     * setIsCreateTexture before createTexture runs.
     */
    private boolean _isCreateB = true;
    private boolean _isCreateCache = true;

    DoubleBuffer() {
        createFBO();
    }

    private void createFBO() {
        Log.d(TAG, "createFBO");

        // If any name is already nonzero, the method throws, so a second call without releaseFBO
        // fails.
        if (_fboA == 0 && _fboB == 0 && _fboCache == 0) {
            int[] fboIds = new int[3];
            GLES20.glGenFramebuffers(3, fboIds, 0);
            _fboA = fboIds[0];
            _fboB = fboIds[1];
            _fboCache = fboIds[2];
            return;
        }

        throw new RuntimeException("fbo already created");
    }

    private void releaseFBO() {
        Log.d(TAG, "releaseFBO");

        // Only nonzero names are deleted, and each is reset to 0 so createFBO can run again.
        int[] fboIds = new int[1];
        if (_fboA != 0) {
            fboIds[0] = _fboA;
            GLES20.glDeleteFramebuffers(1, fboIds, 0);
            _fboA = 0;
        }
        if (_fboB != 0) {
            fboIds[0] = _fboB;
            GLES20.glDeleteFramebuffers(1, fboIds, 0);
            _fboB = 0;
        }
        if (_fboCache != 0) {
            fboIds[0] = _fboCache;
            GLES20.glDeleteFramebuffers(1, fboIds, 0);
            _fboCache = 0;
        }
    }

    private void releaseTexture() {
        Log.d(TAG, "releaseTexture");

        releaseSrcTexture();
        releaseATexture();
        releaseBTexture();
        releaseCTexture();
        // Zeroed sizes make the next loadABCTexture call with a nonzero size see a mismatch and
        // rebuild the textures.
        _width = 0;
        _height = 0;
    }

    public boolean attachTexturesA() {
        return MTOpenGL.bindFBO(_textureA, _fboA);
    }

    public boolean attachTexturesB() {
        return MTOpenGL.bindFBO(_textureB, _fboB);
    }

    public boolean attachTexturesCache() {
        return MTOpenGL.bindFBO(_textureCache, _fboCache);
    }

    public void createTexture(int width, int height) {
        Log.d(TAG, "createTexture:" + width + "," + height);
        // Precondition: _textureA must be 0, otherwise the method throws. B and Cache must also be
        // 0 when their create flags are set.
        if (_textureA == 0) {
            // After release, all three names are 0 and are regenerated here. A partly populated
            // set skips this step.
            if (_fboA == 0 && _fboB == 0 && _fboCache == 0) {
                createFBO();
            }
            _width = width;
            _height = height;
            // A, B and Cache all share width x height.
            _textureA = MTOpenGLUtil.loadTexture(width, height);
            attachTexturesA();

            if (_isCreateB) {
                if (_textureB == 0) {
                    _textureB = MTOpenGLUtil.loadTexture(width, height);
                    attachTexturesB();
                } else {
                    throw new RuntimeException("textureB already created");
                }
            }

            if (_isCreateCache) {
                if (_textureCache == 0) {
                    _textureCache = MTOpenGLUtil.loadTexture(width, height);
                    attachTexturesCache();
                } else {
                    throw new RuntimeException("textureCache already created");
                }
            }
        } else {
            throw new RuntimeException("textureA already created");
        }
    }

    public int getFBOA() {
        return _fboA;
    }

    public int getFBOB() {
        return _fboB;
    }

    public int getFBOCache() {
        return _fboCache;
    }

    public int getHeight() {
        return _height;
    }

    public int getSrcHeight() {
        return _srcHeight;
    }

    public int getSrcWidth() {
        return _srcWidth;
    }

    public int getTextureA() {
        return _textureA;
    }

    public int getTextureB() {
        return _textureB;
    }

    public int getTextureCache() {
        return _textureCache;
    }

    public int getTextureSrc() {
        return _textureSrc;
    }

    public int getWidth() {
        return _width;
    }

    public boolean isTextureAValid() {
        return _isTextureAValid;
    }

    public void loadABCTexture(int width, int height) {
        // Example: with buffers at 640x480, a call with 640x480 does nothing. A call with 1280x720
        // deletes A, B and Cache and recreates them at 1280x720, keeping the existing framebuffer
        // names.
        if (width != _width || height != _height) {
            releaseATexture();
            releaseBTexture();
            releaseCTexture();
            createTexture(width, height);
            _isTextureAValid = true;
        }
    }

    public void loadTexture(Bitmap image, int width, int height, boolean isNewTexture) {
        loadABCTexture(width, height);

        // A same-sized bitmap reuses the current _textureSrc name, which is passed to
        // MTOpenGLUtil.loadTexture. A different size deletes it first, so 0 is passed.
        if (image.getWidth() != _srcWidth || image.getHeight() != _srcHeight){
            releaseSrcTexture();
        }

        _textureSrc = MTOpenGLUtil.loadTexture(image, _textureSrc, isNewTexture);
        _srcWidth = image.getWidth();
        _srcHeight = image.getHeight();

        _isTextureAValid = true;
    }

    public void release() {
        // Framebuffers go first. createTexture regenerates them later because all names are then
        // 0.
        releaseFBO();
        releaseTexture();
        _isTextureAValid = false;
    }

    public void releaseATexture() {
        Log.d(TAG, "releaseATexture");
        if (_textureA != 0) {
            GLES20.glDeleteTextures(1, new int[] {_textureA}, 0);
            _textureA = 0;
        }
    }

    public void releaseBTexture() {
        Log.d(TAG, "releaseBTexture");
        if (_textureB != 0) {
            GLES20.glDeleteTextures(1, new int[] {_textureB}, 0);
            _textureB = 0;
        }
    }

    public void releaseCTexture() {
        Log.d(TAG, "releaseCTexture");
        if (_textureCache != 0) {
            GLES20.glDeleteTextures(1, new int[] {_textureCache}, 0);
            _textureCache = 0;
        }
    }

    public void releaseSrcTexture() {
        Log.d(TAG, "releaseSrcTexture");
        if (_textureSrc != 0) {
            GLES20.glDeleteTextures(1, new int[] {_textureSrc}, 0);
            _textureSrc = 0;
        }
        _srcWidth = 0;
        _srcHeight = 0;
    }

    public void setIsCreateTexture(boolean IsCreateB, boolean IsCreateCache) {
        _isCreateB = IsCreateB;
        _isCreateCache = IsCreateCache;
    }

    /**
     * Overwrites the handle without deleting the previous texture. Afterwards, releaseATexture and
     * release delete the new ID.
     */
    public void setTextureA(int textureID) {
        _textureA = textureID;
    }

    public void setTextureB(int textureID) {
        _textureB = textureID;
    }

    public void setTextureCache(int textureID) {
        _textureCache = textureID;
    }


    /*
     * swap A and B
     * swaps only if texture matches B (swapAB true) or A (swapAB false)
     */
    public void swapA_B(int texture, boolean swapAB) {
        int temp;
        int compareTexture;

        // Example: A is texture 5 on framebuffer 1, and B is texture 6 on framebuffer 2.
        // swapA_B(6, true) matches B, so A becomes texture 6 on framebuffer 2 and B becomes
        // texture 5 on framebuffer 1. swapA_B(6, false) compares against A (texture 5) and returns
        // without swapping.
        compareTexture = swapAB ? _textureB : _textureA;

        if (texture != compareTexture) {
            return;
        }

        temp = _fboA;
        _fboA = _fboB;
        _fboB = temp;

        temp = _textureA;
        _textureA = _textureB;
        _textureB = temp;

    }

    /*
     * swap B and Cache
     * swaps only if texture matches Cache (swapBC true) or B (swapBC false)
     */
    public void swapB_Cache(int texture, boolean swapBC) {
        int temp;
        int compareTexture;

        // Works the same way as swapA_B. true compares against Cache and false against B, and a
        // mismatch leaves all handles unchanged.
        compareTexture = swapBC ? _textureCache : _textureB;

        if (texture != compareTexture) {
            return;
        }

        temp = _fboB;
        _fboB = _fboCache;
        _fboCache = temp;

        temp = _textureB;
        _textureB = _textureCache;
        _textureCache = temp;

    }

}
