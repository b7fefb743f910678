package ai.belmetor.plugin.asmTransformation

object Constants {
    /** Firebase's own classes, matched against JVM internal names. */
    val firebaseIgnores = listOf(
        Regex("com/google/firebase/.*"),
        Regex("com/google/android/gms/internal/firebase.*"),
    )
}
