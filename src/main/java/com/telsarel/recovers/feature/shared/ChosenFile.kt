package com.telsarel.recovers.feature.shared

/** An uploaded attachment as a form holds it: the stored file's id and its original name. */
class ChosenFile(val id: String, val name: String)
