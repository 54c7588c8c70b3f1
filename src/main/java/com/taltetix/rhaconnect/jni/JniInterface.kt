package com.taltetix.rhaconnect.jni

object JniInterface {

    init {
        System.loadLibrary("native-lib")
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    external fun hashJNI(data: ByteArray?, size: Int): Int
}
