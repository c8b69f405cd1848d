/*
 * Tallies every GL10 call by method name in a map and keeps no GL state, so tests can check only
 * how often methods were called. The two glGenTextures overloads are the only methods that write
 * into their arguments.
 */
package com.fenrovo.stubs;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * A stand-in for the device's OpenGL ES 1.0 renderer, which this machine lacks. It hands out
 * texture ids from glGenTextures (1, 2, 3, ...) and counts the calls made to it, by method name;
 * nothing more: it draws nothing, glGetError reports no error and glGetString gives "".
 */
public class CountingGL implements GL10 {
    /** Calls made so far, by GL10 method name. */
    public final Map<String, Integer> calls = new HashMap<>();
    private int nextTexture = 1;

    /** The number of calls made so far to the GL10 method of that name. */
    public int count(String method) {
        return calls.getOrDefault(method, 0);
    }

    /** The number of glDrawArrays and glDrawElements calls made so far. */
    public int drawCalls() {
        return count("glDrawArrays") + count("glDrawElements");
    }

    private void record(String method) {
        calls.merge(method, 1, Integer::sum);
    }

    public void glGenTextures(int n, int[] textures, int offset) {
        record("glGenTextures");
        for (int i = 0; i < n; i++)
            textures[offset + i] = nextTexture++;
    }

    /**
     * Uses absolute puts, so the buffer's position is left unchanged.
     */
    public void glGenTextures(int n, IntBuffer textures) {
        record("glGenTextures");
        for (int i = 0; i < n; i++)
            textures.put(textures.position() + i, nextTexture++);
    }

    // Every other GL10 method only counts.
    public void glActiveTexture(int a0) { record("glActiveTexture"); }
    public void glAlphaFunc(int a0, float a1) { record("glAlphaFunc"); }
    public void glAlphaFuncx(int a0, int a1) { record("glAlphaFuncx"); }
    public void glBindTexture(int a0, int a1) { record("glBindTexture"); }
    public void glBlendFunc(int a0, int a1) { record("glBlendFunc"); }
    public void glClear(int a0) { record("glClear"); }
    public void glClearColor(float a0, float a1, float a2, float a3) { record("glClearColor"); }
    public void glClearColorx(int a0, int a1, int a2, int a3) { record("glClearColorx"); }
    public void glClearDepthf(float a0) { record("glClearDepthf"); }
    public void glClearDepthx(int a0) { record("glClearDepthx"); }
    public void glClearStencil(int a0) { record("glClearStencil"); }
    public void glClientActiveTexture(int a0) { record("glClientActiveTexture"); }
    public void glColor4f(float a0, float a1, float a2, float a3) { record("glColor4f"); }
    public void glColor4x(int a0, int a1, int a2, int a3) { record("glColor4x"); }
    public void glColorMask(boolean a0, boolean a1, boolean a2, boolean a3) { record("glColorMask"); }
    public void glColorPointer(int a0, int a1, int a2, Buffer a3) { record("glColorPointer"); }
    public void glCompressedTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, Buffer a7) { record("glCompressedTexImage2D"); }
    public void glCompressedTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { record("glCompressedTexSubImage2D"); }
    public void glCopyTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { record("glCopyTexImage2D"); }
    public void glCopyTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { record("glCopyTexSubImage2D"); }
    public void glCullFace(int a0) { record("glCullFace"); }
    /**
     * Ids are never released or reused here, unlike real GL, where deleted texture names may be
     * handed out again.
     */
    public void glDeleteTextures(int a0, int[] a1, int a2) { record("glDeleteTextures"); }
    public void glDeleteTextures(int a0, IntBuffer a1) { record("glDeleteTextures"); }
    public void glDepthFunc(int a0) { record("glDepthFunc"); }
    public void glDepthMask(boolean a0) { record("glDepthMask"); }
    public void glDepthRangef(float a0, float a1) { record("glDepthRangef"); }
    public void glDepthRangex(int a0, int a1) { record("glDepthRangex"); }
    public void glDisable(int a0) { record("glDisable"); }
    public void glDisableClientState(int a0) { record("glDisableClientState"); }
    public void glDrawArrays(int a0, int a1, int a2) { record("glDrawArrays"); }
    public void glDrawElements(int a0, int a1, int a2, Buffer a3) { record("glDrawElements"); }
    public void glEnable(int a0) { record("glEnable"); }
    public void glEnableClientState(int a0) { record("glEnableClientState"); }
    public void glFinish() { record("glFinish"); }
    public void glFlush() { record("glFlush"); }
    public void glFogf(int a0, float a1) { record("glFogf"); }
    public void glFogfv(int a0, float[] a1, int a2) { record("glFogfv"); }
    public void glFogfv(int a0, FloatBuffer a1) { record("glFogfv"); }
    public void glFogx(int a0, int a1) { record("glFogx"); }
    public void glFogxv(int a0, int[] a1, int a2) { record("glFogxv"); }
    public void glFogxv(int a0, IntBuffer a1) { record("glFogxv"); }
    public void glFrontFace(int a0) { record("glFrontFace"); }
    public void glFrustumf(float a0, float a1, float a2, float a3, float a4, float a5) { record("glFrustumf"); }
    public void glFrustumx(int a0, int a1, int a2, int a3, int a4, int a5) { record("glFrustumx"); }
    public int glGetError() { record("glGetError"); return GL_NO_ERROR; }
    /**
     * Leaves the output array unchanged, unlike real GL, which writes the queried values into it.
     */
    public void glGetIntegerv(int a0, int[] a1, int a2) { record("glGetIntegerv"); }
    public void glGetIntegerv(int a0, IntBuffer a1) { record("glGetIntegerv"); }
    public String glGetString(int a0) { record("glGetString"); return ""; }
    public void glHint(int a0, int a1) { record("glHint"); }
    public void glLightModelf(int a0, float a1) { record("glLightModelf"); }
    public void glLightModelfv(int a0, float[] a1, int a2) { record("glLightModelfv"); }
    public void glLightModelfv(int a0, FloatBuffer a1) { record("glLightModelfv"); }
    public void glLightModelx(int a0, int a1) { record("glLightModelx"); }
    public void glLightModelxv(int a0, int[] a1, int a2) { record("glLightModelxv"); }
    public void glLightModelxv(int a0, IntBuffer a1) { record("glLightModelxv"); }
    public void glLightf(int a0, int a1, float a2) { record("glLightf"); }
    public void glLightfv(int a0, int a1, float[] a2, int a3) { record("glLightfv"); }
    public void glLightfv(int a0, int a1, FloatBuffer a2) { record("glLightfv"); }
    public void glLightx(int a0, int a1, int a2) { record("glLightx"); }
    public void glLightxv(int a0, int a1, int[] a2, int a3) { record("glLightxv"); }
    public void glLightxv(int a0, int a1, IntBuffer a2) { record("glLightxv"); }
    public void glLineWidth(float a0) { record("glLineWidth"); }
    public void glLineWidthx(int a0) { record("glLineWidthx"); }
    public void glLoadIdentity() { record("glLoadIdentity"); }
    public void glLoadMatrixf(float[] a0, int a1) { record("glLoadMatrixf"); }
    public void glLoadMatrixf(FloatBuffer a0) { record("glLoadMatrixf"); }
    public void glLoadMatrixx(int[] a0, int a1) { record("glLoadMatrixx"); }
    public void glLoadMatrixx(IntBuffer a0) { record("glLoadMatrixx"); }
    public void glLogicOp(int a0) { record("glLogicOp"); }
    public void glMaterialf(int a0, int a1, float a2) { record("glMaterialf"); }
    public void glMaterialfv(int a0, int a1, float[] a2, int a3) { record("glMaterialfv"); }
    public void glMaterialfv(int a0, int a1, FloatBuffer a2) { record("glMaterialfv"); }
    public void glMaterialx(int a0, int a1, int a2) { record("glMaterialx"); }
    public void glMaterialxv(int a0, int a1, int[] a2, int a3) { record("glMaterialxv"); }
    public void glMaterialxv(int a0, int a1, IntBuffer a2) { record("glMaterialxv"); }
    public void glMatrixMode(int a0) { record("glMatrixMode"); }
    public void glMultMatrixf(float[] a0, int a1) { record("glMultMatrixf"); }
    public void glMultMatrixf(FloatBuffer a0) { record("glMultMatrixf"); }
    public void glMultMatrixx(int[] a0, int a1) { record("glMultMatrixx"); }
    public void glMultMatrixx(IntBuffer a0) { record("glMultMatrixx"); }
    public void glMultiTexCoord4f(int a0, float a1, float a2, float a3, float a4) { record("glMultiTexCoord4f"); }
    public void glMultiTexCoord4x(int a0, int a1, int a2, int a3, int a4) { record("glMultiTexCoord4x"); }
    public void glNormal3f(float a0, float a1, float a2) { record("glNormal3f"); }
    public void glNormal3x(int a0, int a1, int a2) { record("glNormal3x"); }
    public void glNormalPointer(int a0, int a1, Buffer a2) { record("glNormalPointer"); }
    public void glOrthof(float a0, float a1, float a2, float a3, float a4, float a5) { record("glOrthof"); }
    public void glOrthox(int a0, int a1, int a2, int a3, int a4, int a5) { record("glOrthox"); }
    public void glPixelStorei(int a0, int a1) { record("glPixelStorei"); }
    public void glPointSize(float a0) { record("glPointSize"); }
    public void glPointSizex(int a0) { record("glPointSizex"); }
    public void glPolygonOffset(float a0, float a1) { record("glPolygonOffset"); }
    public void glPolygonOffsetx(int a0, int a1) { record("glPolygonOffsetx"); }
    public void glPopMatrix() { record("glPopMatrix"); }
    public void glPushMatrix() { record("glPushMatrix"); }
    /**
     * Leaves the buffer unchanged, unlike real GL, which writes the framebuffer pixels into it.
     */
    public void glReadPixels(int a0, int a1, int a2, int a3, int a4, int a5, Buffer a6) { record("glReadPixels"); }
    public void glRotatef(float a0, float a1, float a2, float a3) { record("glRotatef"); }
    public void glRotatex(int a0, int a1, int a2, int a3) { record("glRotatex"); }
    public void glSampleCoverage(float a0, boolean a1) { record("glSampleCoverage"); }
    public void glSampleCoveragex(int a0, boolean a1) { record("glSampleCoveragex"); }
    public void glScalef(float a0, float a1, float a2) { record("glScalef"); }
    public void glScalex(int a0, int a1, int a2) { record("glScalex"); }
    public void glScissor(int a0, int a1, int a2, int a3) { record("glScissor"); }
    public void glShadeModel(int a0) { record("glShadeModel"); }
    public void glStencilFunc(int a0, int a1, int a2) { record("glStencilFunc"); }
    public void glStencilMask(int a0) { record("glStencilMask"); }
    public void glStencilOp(int a0, int a1, int a2) { record("glStencilOp"); }
    public void glTexCoordPointer(int a0, int a1, int a2, Buffer a3) { record("glTexCoordPointer"); }
    public void glTexEnvf(int a0, int a1, float a2) { record("glTexEnvf"); }
    public void glTexEnvfv(int a0, int a1, float[] a2, int a3) { record("glTexEnvfv"); }
    public void glTexEnvfv(int a0, int a1, FloatBuffer a2) { record("glTexEnvfv"); }
    public void glTexEnvx(int a0, int a1, int a2) { record("glTexEnvx"); }
    public void glTexEnvxv(int a0, int a1, int[] a2, int a3) { record("glTexEnvxv"); }
    public void glTexEnvxv(int a0, int a1, IntBuffer a2) { record("glTexEnvxv"); }
    public void glTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { record("glTexImage2D"); }
    public void glTexParameterf(int a0, int a1, float a2) { record("glTexParameterf"); }
    public void glTexParameterx(int a0, int a1, int a2) { record("glTexParameterx"); }
    public void glTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { record("glTexSubImage2D"); }
    public void glTranslatef(float a0, float a1, float a2) { record("glTranslatef"); }
    public void glTranslatex(int a0, int a1, int a2) { record("glTranslatex"); }
    public void glVertexPointer(int a0, int a1, int a2, Buffer a3) { record("glVertexPointer"); }
    public void glViewport(int a0, int a1, int a2, int a3) { record("glViewport"); }
}
