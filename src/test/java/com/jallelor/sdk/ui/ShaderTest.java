/*
 * Checks how Shader replaces its GL program. The GLES20 shadow answers program queries with a link
 * result set by a static flag and records every handle passed to glDeleteProgram. Two good loads
 * must delete the first program. A third load that fails to link must throw, keep the second
 * program as the handle and leave it undeleted.
 */
package com.jallelor.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.opengl.GLES20;

import com.jallelor.sdk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShaderTest.ShadowLinkingGLES20.class)
public class ShaderTest {

    /** Links as told by linkFails and records the programs deleted. */
    @Implements(GLES20.class)
    public static class ShadowLinkingGLES20 extends ShadowGLES20 {
        /**
         * Static because the shadowed GL calls are static; read on each glGetProgramiv.
         */
        static boolean linkFails;
        /**
         * Holds every handle deleted during the test, in call order.
         */
        static final List<Integer> deletedPrograms = new ArrayList<>();

        @Implementation
        protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
            // Every pname, not only the link status, gets GL_TRUE or GL_FALSE from the flag.
            params[offset] = linkFails ? GLES20.GL_FALSE : GLES20.GL_TRUE;
        }

        @Implementation
        protected static void glDeleteProgram(int program) {
            deletedPrograms.add(program);
        }
    }

    private static void load(Shader shader) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shader.setProgram(R.raw.jallelor__passthrough_vshader, R.raw.jallelor__flasher, context, true, false);
    }

    @Test
    public void aReloadDeletesTheProgramItReplacesAndAFailedOneLeavesItInUse() throws Exception {
        Shader shader = new Shader();
        load(shader);
        int first = shader.programHandle();
        load(shader);
        int second = shader.programHandle();
        assertTrue(ShadowLinkingGLES20.deletedPrograms.contains(first));

        // From here the next glGetProgramiv reports a failed link.
        ShadowLinkingGLES20.linkFails = true;
        try {
            load(shader);
            fail("a program that fails to link is not set");
        } catch (Exception expected) {
            // the link error
        } finally {
            // Reset in finally so loads after this one link again even if the assertion path
            // throws.
            ShadowLinkingGLES20.linkFails = false;
        }
        // The failed load must not have replaced the handle from the second good load.
        assertEquals(second, shader.programHandle());
        assertFalse(ShadowLinkingGLES20.deletedPrograms.contains(second));
    }
}
