package com.obdera.encode;

/**
 * Stand-in for the maker's video file cipher (com.obdera.encode, native, not served by any
 * registry). Its algorithm is not known: no file counts as encoded and nothing is changed.
 */
public class Encode {

	/** 1 = the file is encoded. */
	public static int isEncode(String path) {
		return 0;
	}

	public static int Decodefile(String path, String storageDir) {
		return 0;
	}

	public static int Encodefile4self(String path, String storageDir) {
		return 0;
	}
}
