/*
 * Stand-in for the map renderer's natives (vtm-jni, see README): no build of them for this machine
 * is served, so under Robolectric the native matrix methods of GLMatrix are done here in Java
 * with android.opengl.Matrix. Matrices are column-major, as in OpenGL.
 */
package org.oscim.renderer;

import android.opengl.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = GLMatrix.class, isInAndroidSdk = false)
public class ShadowGLMatrix {
    private static final Map<Long, float[]> MATRICES = new ConcurrentHashMap<>();
    /**
     * Handles are counters used as map keys, not memory addresses as in the native GLMatrix; once
     * a handle is deleted, its map entry is null, so any later call on it throws
     * NullPointerException.
     */
    private static final AtomicLong NEXT = new AtomicLong(1);

    private static float[] m(long pointer) {
        return MATRICES.get(pointer);
    }

    @Implementation
    protected static long alloc() {
        long pointer = NEXT.getAndIncrement();
        MATRICES.put(pointer, new float[16]);
        return pointer;
    }

    @Implementation
    protected static void delete(long self) {
        MATRICES.remove(self);
    }

    @Implementation
    protected static ByteBuffer getBuffer(long self) {
        // Gives a new buffer on each call that is not tied to the matrix, so a change to either
        // never shows in the other; the native buffer views the matrix's own memory.
        return ByteBuffer.allocateDirect(16 * 4);
    }

    @Implementation
    protected static void set(long self, float[] values) {
        System.arraycopy(values, 0, m(self), 0, 16);
    }

    @Implementation
    protected static void get(long self, float[] values) {
        System.arraycopy(m(self), 0, values, 0, 16);
    }

    @Implementation
    protected static void copy(long self, long other) {
        System.arraycopy(m(other), 0, m(self), 0, 16);
    }

    @Implementation
    protected static void identity(long self) {
        Matrix.setIdentityM(m(self), 0);
    }

    @Implementation
    protected static void mul(long self, long rhs) {
        smulrhs(self, rhs);
    }

    @Implementation
    protected static void smul(long self, long lhs, long rhs) {
        Matrix.multiplyMM(m(self), 0, m(lhs), 0, m(rhs), 0);
    }

    @Implementation
    protected static void smulrhs(long self, long rhs) {
        float[] lhs = m(self).clone();
        Matrix.multiplyMM(m(self), 0, lhs, 0, m(rhs), 0);
    }

    @Implementation
    protected static void smullhs(long self, long lhs) {
        float[] rhs = m(self).clone();
        Matrix.multiplyMM(m(self), 0, m(lhs), 0, rhs, 0);
    }

    @Implementation
    protected static void strans(long self, long other) {
        Matrix.transposeM(m(self), 0, m(other), 0);
    }

    /** Projects (x, y, z) in place, with the perspective divide. */
    private static void project(float[] mat, float[] vec, int i, int dims, float[] out, int o) {
        float x = vec[i], y = vec[i + 1], z = dims == 3 ? vec[i + 2] : 0;
        float w = 1f / (x * mat[3] + y * mat[7] + z * mat[11] + mat[15]);
        float px = (x * mat[0] + y * mat[4] + z * mat[8] + mat[12]) * w;
        float py = (x * mat[1] + y * mat[5] + z * mat[9] + mat[13]) * w;
        out[o] = px;
        out[o + 1] = py;
        if (dims == 3)
            out[o + 2] = (x * mat[2] + y * mat[6] + z * mat[10] + mat[14]) * w;
    }

    @Implementation
    protected static void prj(long self, float[] vec3) {
        project(m(self), vec3, 0, 3, vec3, 0);
    }

    @Implementation
    protected static void prj3D(long self, float[] vec3, int start, int count) {
        for (int i = start * 3; i < count * 3; i += 3)
            project(m(self), vec3, i, 3, vec3, i);
    }

    @Implementation
    protected static void prj2D(long self, float[] vec2, int start, int count) {
        for (int i = start * 2; i < (start + count) * 2; i += 2)
            project(m(self), vec2, i, 2, vec2, i);
    }

    @Implementation
    protected static void prj2D2(long self, float[] src, int srcOffset, float[] dst, int dstOffset, int count) {
        for (int i = 0; i < count; i++)
            project(m(self), src, (srcOffset + i) * 2, 2, dst, (dstOffset + i) * 2);
    }

    @Implementation
    protected static void setRotation(long self, float a, float x, float y, float z) {
        Matrix.setRotateM(m(self), 0, a, x, y, z);
    }

    @Implementation
    protected static void setScale(long self, float x, float y, float z) {
        float[] mat = m(self);
        Matrix.setIdentityM(mat, 0);
        mat[0] = x;
        mat[5] = y;
        mat[10] = z;
    }

    @Implementation
    protected static void setTranslation(long self, float x, float y, float z) {
        float[] mat = m(self);
        Matrix.setIdentityM(mat, 0);
        mat[12] = x;
        mat[13] = y;
        mat[14] = z;
    }

    @Implementation
    protected static void setTransScale(long self, float tx, float ty, float scale) {
        float[] mat = m(self);
        Matrix.setIdentityM(mat, 0);
        mat[0] = scale;
        mat[5] = scale;
        mat[12] = tx;
        mat[13] = ty;
    }

    @Implementation
    protected static void setValueAt(long self, int pos, float value) {
        if (pos >= 0 && pos < 16)
            m(self)[pos] = value;
    }

    @Implementation
    protected static void addDepthOffset(long self, int delta) {
        m(self)[10] *= 1f + delta / 2048f;
    }
}
