// Stand-in for Play services' Task (com.google.android.gms.tasks), written for this app's build: a
// task that is already complete, with its result, or cancelled when it has none. Listeners run as
// they are added.
package com.google.android.gms.tasks

class Task<T : Any> internal constructor(private val result: T?) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = apply { result?.let { listener.onSuccess(it) } }
    fun addOnCanceledListener(listener: OnCanceledListener): Task<T> = apply { if (result == null) listener.onCanceled() }
    /** A stand-in task never fails. */
    fun addOnFailureListener(listener: OnFailureListener): Task<T> = this
}

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnCanceledListener { fun onCanceled() }
fun interface OnFailureListener { fun onFailure(e: Exception) }
