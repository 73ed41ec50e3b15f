/*
 * Renders a texture on a full-screen quad with one textured shader program, either into the
 * default framebuffer for display or into a framebuffer-attached texture for copying, and reads
 * framebuffer pixels back into a NativeBitmap through a native call. init() must run on the GL
 * thread before any drawing, because it builds the program and caches the attribute and uniform
 * locations that copyTexture and drawToScreen reuse. Display draws use a quad rescaled by
 * setOutputSize and the product of the model and screen matrices. Copies use the unscaled quad,
 * flipped texture coordinates and an identity matrix, so display settings do not alter copied
 * pixels.
 */
package com.renvozo.core.openglView;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.renvozo.core.processor.MTuneProcessor;
import com.renvozo.core.types.NativeBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MTOpenGL {
	/**
	 * Set in adjustImageScaling to the scaled image height over the output height; every x
	 * coordinate of the display quad is divided by it. Starts at 1, which leaves the quad unscaled
	 * before setOutputSize runs.
	 */
	private float mScaleWidth = 1;
	/**
	 * Set in adjustImageScaling to the scaled image width over the output width; every y
	 * coordinate of the display quad is divided by it.
	 */
	private float mScaleHeight = 1;

	/**
	 * Display quad positions, rewritten by adjustImageScaling and passed to GL only by
	 * drawToScreen.
	 */
	private FloatBuffer mVertexBuffer;
	/**
	 * Unscaled copy of VERTEX that copyTexture draws with, so framebuffer copies stay full size
	 * whatever the display scaling is.
	 */
	private FloatBuffer mVertexBufferOrg;
	private FloatBuffer mTextureBuffer;
	/**
	 * Flipped texture coordinates, used only for framebuffer copies; drawToScreen uses
	 * mTextureBuffer.
	 */
	private FloatBuffer mTextureBufferFlip;
	/**
	 * Zero means there is no program, and deleteProgram resets it to zero so a second delete is
	 * skipped.
	 */
	private int mProgram = 0;
	private int mPositionHandle;
	private int mMvpMatrixHandle;
	private int mTextCoordsHandle;
	private int mTextureHandle;

	private float[] mScreenMatrix = new float[16]; // 屏幕的矩阵尺寸
	private float[] mModelMatrix = new float[16]; // 模型的矩阵信息
	/**
	 * Model times screen, recomputed whenever either setter receives a non-null matrix, and
	 * uploaded by drawToScreen.
	 */
	private float[] mMvpMatrix = new float[16];
	/**
	 * Stays identity after init and is the matrix copyTexture uploads, which keeps copies free of
	 * model and screen transforms.
	 */
	private float[] mMatrix = new float[16];

	/**
	 * Null until setOutputSize has run.
	 */
	private float[] mAdjustCube = null;

	private boolean mIsInitialized = false;

	public MTOpenGL() {
		// glVertexAttribPointer needs direct, native-order buffers. Each is sized at four bytes
		// per float, and its position is reset to zero after the put so GL reads from the first
		// element.
		mVertexBuffer = ByteBuffer.allocateDirect(MTOpenGLUtil.VERTEX.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) mVertexBuffer.put(MTOpenGLUtil.VERTEX)).position(0);

		mVertexBufferOrg = ByteBuffer.allocateDirect(MTOpenGLUtil.VERTEX.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) mVertexBufferOrg.put(MTOpenGLUtil.VERTEX)).position(0);

		mTextureBuffer = ByteBuffer
				.allocateDirect(MTOpenGLUtil.TEXTURE.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) mTextureBuffer.put(MTOpenGLUtil.TEXTURE)).position(0);

		mTextureBufferFlip = ByteBuffer
				.allocateDirect(MTOpenGLUtil.TEXTUREFlip.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) mTextureBufferFlip.put(MTOpenGLUtil.TEXTUREFlip)).position(0);
	}

	/**
	 * Takes the larger of the two fit ratios so the scaled image covers the output, then shrinks
	 * the quad by the scaled-to-output ratios. Example: an output of 1080x1920 and an image of
	 * 1000x1000 give scale = max(1.08, 1.92) = 1.92 and a scaled size of 1920x1920. mScaleWidth is
	 * then 1920/1920 = 1 and mScaleHeight is 1920/1080 ≈ 1.78, so x coordinates keep their value
	 * and y coordinates are divided by about 1.78.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	private void adjustImageScaling(float outputWidth, float outputHeight,
									float imageWidth, float imageHeight) {
		float scale = Math.max(outputWidth / imageWidth, outputHeight / imageHeight);
		float width = Math.round(imageWidth * scale);
		float height = Math.round(imageHeight * scale);
		mScaleWidth = height / outputHeight;
		mScaleHeight = width / outputWidth;

		// Even indices are x and odd indices are y, because the quad is read two floats per
		// vertex. The array is kept for getAdjustCube, and the clear below resets position and
		// limit so the put writes from index zero.
		mAdjustCube = new float[]{
				MTOpenGLUtil.VERTEX[0] / mScaleWidth,
				MTOpenGLUtil.VERTEX[1] / mScaleHeight,
				MTOpenGLUtil.VERTEX[2] / mScaleWidth,
				MTOpenGLUtil.VERTEX[3] / mScaleHeight,
				MTOpenGLUtil.VERTEX[4] / mScaleWidth,
				MTOpenGLUtil.VERTEX[5] / mScaleHeight,
				MTOpenGLUtil.VERTEX[6] / mScaleWidth,
				MTOpenGLUtil.VERTEX[7] / mScaleHeight,
		};

		((Buffer) mVertexBuffer).clear();
		((Buffer) mVertexBuffer.put(mAdjustCube)).position(0);
	}

	/**
	 * 绑定FrameBuffer
	 *
	 * @param textureId  纹理id
	 * @param fb         frameBuffer对象ID
	 *
	 * @return 是否绑定成功
	 */
	public static boolean bindFBO(int textureId, int fb) {
		// If either id is zero, returns false without touching GL state. Otherwise the framebuffer
		// stays bound after the return, even when it is incomplete, so later draws or reads go to
		// it.
		if (fb != 0 && textureId != 0) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);

			return GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE;
		}

		return false;
	}

	/**
	 * unProgram
	 */
	private void deleteProgram() {
		if (mProgram != 0) {
			GLES20.glDeleteProgram(mProgram);
			mProgram = 0;
		}
	}

	/**
	 * unBind
	 */
	private void unBindFBO() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	/**
	 * 复制传入id的纹理到目标frameBuffer上
	 *
	 * @param textureSrcId  原纹理id
	 * @param width         原纹理宽度
	 * @param height        原纹理高度
	 * @param textureDstId  目标纹理id
	 * @param fb          目标frameBuffer id
	 *
	 * @return 是否复制成功
	 */
	public boolean copyTexture(int textureSrcId, int width, int height, int textureDstId, int fb) {
		// Leaves the destination framebuffer bound; drawToScreen unbinds it before the next
		// display draw. Needs init to have run, because it uses mProgram and the cached handles
		// without checking.
		boolean isSuccess = bindFBO(textureDstId, fb);

		if (isSuccess) {
			GLES20.glViewport(0, 0, width, height);
			GLES20.glUseProgram(mProgram);

			((Buffer) mVertexBuffer).position(0);
			GLES20.glEnableVertexAttribArray(mPositionHandle);
			// Two floats per vertex, tightly packed (stride 0), matching the four-vertex triangle
			// strip drawn below.
			GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT,
					false, 0, mVertexBufferOrg);

			((Buffer) mTextureBufferFlip).position(0);
			GLES20.glEnableVertexAttribArray(mTextCoordsHandle);
			GLES20.glVertexAttribPointer(mTextCoordsHandle, 2, GLES20.GL_FLOAT,
					false, 0, mTextureBufferFlip);

			GLES20.glUniformMatrix4fv(mMvpMatrixHandle, 1, false, mMatrix, 0);

			// With a zero source, no texture is bound here and the sampler uniform is left as it
			// was before the draw.
			if (textureSrcId != 0) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSrcId);
				GLES20.glUniform1i(mTextureHandle, 0);
			}

			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			GLES20.glDisableVertexAttribArray(mPositionHandle);
			GLES20.glDisableVertexAttribArray(mTextCoordsHandle);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}

		return isSuccess;
	}

	/**
	 * 绘制texture至屏幕
	 *
	 * @param textureId 显示的纹理id
	 * @param width  渲染控件宽度
	 * @param height 渲染控件高度
	 */
	public void drawToScreen(int textureId, int width, int height) {
		// Unbinding comes first, even when the method then returns early, so the screen draw
		// targets the default framebuffer rather than one left bound by copyTexture or bindFBO.
		unBindFBO();

		if (!mIsInitialized) return;

		if (textureId == 0) return;

		GLES20.glViewport(0, 0, width, height);
		GLES20.glUseProgram(mProgram);

		((Buffer) mVertexBuffer).position(0);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		// Uses the rescaled quad and unflipped coordinates, unlike copyTexture.
		GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT,
				false, 0, mVertexBuffer);

		((Buffer) mTextureBuffer).position(0);
		GLES20.glEnableVertexAttribArray(mTextCoordsHandle);
		GLES20.glVertexAttribPointer(mTextCoordsHandle, 2, GLES20.GL_FLOAT,
				false, 0, mTextureBuffer);

		// Identity until setModelMatrix or setScreenMatrix supplies a matrix.
		GLES20.glUniformMatrix4fv(mMvpMatrixHandle, 1, false, mMvpMatrix, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniform1i(mTextureHandle, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextCoordsHandle);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	/**
	 * Returns the internal array itself, or null before setOutputSize has run.
	 */
	public float[] getAdjustCube() {
		return mAdjustCube;
	}

	/**
	 * Binds textureId to fb and reads width by height pixels from the origin into a new
	 * NativeBitmap. Returns null when the bind fails; otherwise fb is left bound.
	 */
	public NativeBitmap getResultBitmapFromTexture(int textureId, int width, int height, int fb) {
		boolean isSuccess = bindFBO(textureId, fb);

		if (isSuccess) {
			NativeBitmap bitmap = NativeBitmap.createBitmap();
			MTuneProcessor.nGetNativeBitmapByReadPixelsFromFbo(bitmap.nativeInstance(), fb, 0, 0, width, height);
			return bitmap;
		}
		return null;
	}

	/**
	 * Same as the overload above, but the read starts at (localX, localY).
	 */
	public NativeBitmap getResultBitmapFromTexture(int textureId, int localX, int localY, int width, int height, int fb) {
		boolean isSuccess = bindFBO(textureId, fb);

		if (isSuccess) {
			NativeBitmap bitmap = NativeBitmap.createBitmap();
			MTuneProcessor.nGetNativeBitmapByReadPixelsFromFbo(bitmap.nativeInstance(), fb, localX, localY, width, height);
			return bitmap;
		}
		return null;
	}

	public float getScaleHeight() {
		return mScaleHeight;
	}

	public float getScaleWidth() {
		return mScaleWidth;
	}

	/**
	 * 初始化GLES
	 */
	public void init() {
		// Repeated calls do nothing until release clears the flag.
		if (mIsInitialized) return;

		// The vertex shader multiplies each position by u_Matrix and passes the texture
		// coordinates through; the fragment shader samples uSamplerTexture at those coordinates.
		mProgram = MTOpenGLUtil.loadProgram("uniform" + "   mat4 " + " u_Matrix;"
						+ "attribute vec4 " + " vPosition;\n"
						+ "attribute vec2 " + " vTextureCoords;\n"
						+ "varying   vec2 " + " glv_TextureCoords;\nvoid main()\n"
						+ "{\n" + "    gl_Position = u_Matrix * vPosition;\n"
						+ "    glv_TextureCoords = vTextureCoords;\n"
						+ "}",
				"precision mediump float;" + "\n"
						+ "varying vec2 glv_TextureCoords;" + "\n"
						+ "uniform sampler2D uSamplerTexture;" + "\n"
						+ "void main()" + "\n" + "{" + "\n"
						+ "     gl_FragColor = texture2D("
						+ "uSamplerTexture,glv_TextureCoords);" + "\n" + "}");

		// Locations are looked up by the names in the shader source above, so renaming a shader
		// variable needs the same change here.
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
		mMvpMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_Matrix");
		mTextCoordsHandle = GLES20.glGetAttribLocation(mProgram, "vTextureCoords");
		mTextureHandle = GLES20.glGetUniformLocation(mProgram,"uSamplerTexture");

		// Every init resets all four matrices to identity, discarding matrices set before a
		// release.
		Matrix.setIdentityM(mScreenMatrix, 0);
		Matrix.setIdentityM(mModelMatrix, 0);
		Matrix.setIdentityM(mMvpMatrix, 0);
		Matrix.setIdentityM(mMatrix, 0);

		mIsInitialized = true;
	}

	/**
	 * 释放资源
	 */
	public void release() {
		// Only the program is deleted; the vertex buffers and matrices survive, and init can run
		// again afterwards.
		mIsInitialized = false;
		deleteProgram();
	}

	/**
	 * Keeps a reference to the caller's array, so later changes to it take effect only at the next
	 * multiply; null is ignored.
	 */
	public void setModelMatrix(float[] matrix) {
		if (matrix != null) {
			mModelMatrix = matrix;
			// multiplyMM gives model times screen, so with column vectors the screen matrix acts
			// on a vertex first.
			Matrix.multiplyMM(mMvpMatrix, 0, mModelMatrix, 0, mScreenMatrix, 0);
		}
	}

	public void setOutputSize(int outputWidth, int outputHeight, int imageWidth, int imageHeight) {
		adjustImageScaling(outputWidth, outputHeight, imageWidth, imageHeight);
	}

	public void setScreenMatrix(float[] matrix) {
		if (matrix != null) {
			mScreenMatrix = matrix;
			Matrix.multiplyMM(mMvpMatrix, 0, mModelMatrix, 0,
					mScreenMatrix, 0);
		}
	}
}
