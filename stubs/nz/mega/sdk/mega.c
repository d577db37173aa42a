/*
 * Stand-in for the MEGA SDK's native library libmega (see MegaError): empty. The app loads it
 * before it makes the API (System.loadLibrary("mega")); the Java stand-in does the work. The build
 * makes target/native/libmega.so of it (pom.xml), on the tests' java.library.path.
 */
