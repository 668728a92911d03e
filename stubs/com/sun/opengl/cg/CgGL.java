/*
 * Stand-in for JOGL's Cg runtime binding: NVIDIA's Cg runtime and JOGL's Cg natives can't be had
 * here. Only the calls ShaderCG makes, with JOGL 1.1.1's constant values. Programs are read from
 * their files for real; the ARB profiles are the supported and latest ones. Loading, binding and
 * enabling draw nothing.
 */
package com.sun.opengl.cg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CgGL {
	public static final int CG_NO_ERROR = 0;
	public static final int CG_FILE_READ_ERROR = 12;
	public static final int CG_SOURCE = 4112;
	public static final int CG_GL_VERTEX = 8;
	public static final int CG_GL_FRAGMENT = 9;
	public static final int CG_PROFILE_UNKNOWN = 6145;
	public static final int CG_PROFILE_VP20 = 6146;
	public static final int CG_PROFILE_FP20 = 6147;
	public static final int CG_PROFILE_VP30 = 6148;
	public static final int CG_PROFILE_FP30 = 6149;
	public static final int CG_PROFILE_ARBVP1 = 6150;
	public static final int CG_PROFILE_FP40 = 6151;
	public static final int CG_PROFILE_ARBFP1 = 7000;
	public static final int CG_PROFILE_VP40 = 7001;

	private static int _error = CG_NO_ERROR;

	public static CGcontext cgCreateContext() {
		return new CGcontext();
	}

	/**
	 * This only reads the file; real Cg also compiles it, so here only an unreadable file gives
	 * null, never a source error.
	 */
	public static CGprogram cgCreateProgramFromFile(CGcontext context, int programType, String file, int profile, String entry, String[] args) {
		try {
			return new CGprogram(new String(Files.readAllBytes(Paths.get(file))), profile);
		} catch (IOException e) {
			_error = CG_FILE_READ_ERROR;
			context._lastListing = "could not read " + file;
			return null;
		}
	}

	/** Returns the last error and clears it. */
	public static int cgGetError() {
		int error = _error;
		_error = CG_NO_ERROR;
		return error;
	}

	public static String cgGetErrorString(int error) {
		return error == CG_FILE_READ_ERROR ? "CG_FILE_READ_ERROR" : error == CG_NO_ERROR ? "CG_NO_ERROR" : "CG_UNKNOWN_ERROR";
	}

	public static String cgGetLastListing(CGcontext context) {
		return context._lastListing;
	}

	public static int cgGLGetLatestProfile(int profileClass) {
		return profileClass == CG_GL_VERTEX ? CG_PROFILE_ARBVP1 : profileClass == CG_GL_FRAGMENT ? CG_PROFILE_ARBFP1 : CG_PROFILE_UNKNOWN;
	}

	public static boolean cgGLIsProfileSupported(int profile) {
		return profile == CG_PROFILE_ARBVP1 || profile == CG_PROFILE_ARBFP1;
	}

	public static void cgGLRegisterStates(CGcontext context) {
	}

	public static void cgGLSetManageTextureParameters(CGcontext context, boolean flag) {
	}

	public static void cgGLSetOptimalOptions(int profile) {
	}

	public static void cgGLLoadProgram(CGprogram program) {
	}

	public static void cgGLBindProgram(CGprogram program) {
	}

	public static void cgGLEnableProfile(int profile) {
	}

	public static void cgGLDisableProfile(int profile) {
	}
}
