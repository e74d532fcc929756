/*
 * Reads and writes Firestore data for the signed-in user, keeping one document per account under
 * "users" keyed by the auth uid, with "devices" and "expenses" subcollections beneath it. Most
 * methods first read the current uid and return null, an empty result or nothing when no one is
 * signed in. Device documents carry an "active" flag and a "lastSeen" time in milliseconds.
 * Devices can be switched off one at a time, in awaited loops or in batches, and the user
 * document's "sessionVersion" counter is raised after a password reset. The three callbackFlow
 * methods turn snapshot listeners into flows and remove each listener when its collector stops.
 */
package xyz.weldero.kakeibo.data.firestore

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import xyz.weldero.kakeibo.data.database.ExpenseEntity
import xyz.weldero.kakeibo.domain.model.DeviceDM
import xyz.weldero.kakeibo.domain.model.UserDM

class FirestoreService {

    private val auth = FirebaseAuth.getInstance()
    /**
     * This is the "users" collection reference, not the database, so the batches below are created
     * from FirebaseFirestore.getInstance() instead.
     */
    private val db = FirebaseFirestore.getInstance().collection("users")

    // -------------------------
    // USER DATA
    // -------------------------

    suspend fun getUserDetails(fromServer: Boolean = false): UserDM? {
        val uid = auth.currentUser?.uid ?: return null
        
        // SERVER forces a network read that fails when offline, while DEFAULT may answer from the
        // local cache.
        val source = if (fromServer) Source.SERVER else Source.DEFAULT
        
        val result = db.document(uid).get(source).await()
        // toObject gives null when the user document does not exist.
        return result.toObject(UserDM::class.java)
    }

    suspend fun getUidByEmail(email: String): String? {
        val result = db.whereEqualTo("email", email).get().await()
        
        // If several documents share the email, the first one returned wins, and null comes back
        // when none match.
        return result.documents.firstOrNull()?.id
    }

    suspend fun saveUserDetails(userID: String, user: UserDM) {
        // set without merge replaces the whole document, so any field not in user is removed.
        db.document(userID).set(user).await()
    }

    // -------------------------
    // DEVICES
    // -------------------------

    suspend fun createDevice(deviceDM: DeviceDM) {
        val uid = auth.currentUser?.uid ?: return

        db.document(uid)
            .collection("devices")
            .document(deviceDM.id)
            .set(deviceDM)
            .await()
    }

    suspend fun getActiveDevices(): List<DeviceDM> {
        val uid = auth.currentUser?.uid ?: return emptyList()

        val result = db.document(uid)
            .collection("devices")
            .whereEqualTo("active", true)
            .get()
            .await()

        return result.toObjects(DeviceDM::class.java)
    }

    suspend fun deactivateOtherDevices(currentDeviceId: String) {
        val uid = auth.currentUser?.uid ?: return

        val devices = db.document(uid)
            .collection("devices")
            .whereEqualTo("active", true)
            .get()
            .await()

        // Each update is awaited in turn, so a failure partway through throws and leaves the
        // earlier devices already deactivated.
        for (doc in devices.documents) {
            if (doc.id != currentDeviceId) {
                doc.reference.update("active", false).await()
            }
        }
    }

    suspend fun deactivateDevice(deviceId: String) {
        val uid = auth.currentUser?.uid ?: return
        db.document(uid)
            .collection("devices")
            .document(deviceId)
            .update("active", false)
            .await()
    }

    suspend fun deactivateAllDevices() {
        val uid = auth.currentUser?.uid ?: return
        val devices = db.document(uid)
            .collection("devices")
            .whereEqualTo("active", true)
            .get()
            .await()
        
        // Returning here avoids committing an empty batch.
        if (devices.isEmpty) return
        val batch = FirebaseFirestore.getInstance().batch()
        for (doc in devices.documents) {
            batch.update(doc.reference, "active", false)
        }
        batch.commit().await()
    }

    /**
     * The user is found by email and must be the signed-in account: a reset mail may be asked for
     * any email, but only its owner's own request ends the other sessions. Every failure is caught
     * and logged, so callers never see an exception.
     */
    suspend fun suspendSessionAfterPasswordReset(email: String) {
        try {
            // takeIf yields null when the email's uid is not the signed-in uid, or when no one is
            // signed in, so nothing is written.
            val uid = getUidByEmail(email)?.takeIf { it == auth.currentUser?.uid } ?: return
            
            // 1. Atomically increment session version
            db.document(uid)
                .update("sessionVersion", FieldValue.increment(1L))
                .await()
            
            // 2. Force deactivate all active devices
            val devices = db.document(uid)
                .collection("devices")
                .whereEqualTo("active", true)
                .get()
                .await()
            
            // The version has already been raised by this point, and this early return also skips
            // the success log.
            if (devices.isEmpty) return
            
            val batch = FirebaseFirestore.getInstance().batch()
            for (doc in devices.documents) {
                batch.update(doc.reference, "active", false)
            }
            batch.commit().await()
            
            Log.d("LOGOUT", "Successfully suspended sessions for $email")
        } catch (e: Exception) {
             Log.e("LOGOUT", "Failed to suspend sessions for $email", e)
        }
    }

    suspend fun deleteOldDevices() {
        val uid = auth.currentUser?.uid ?: return

        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
        val cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000 // one week ago

        // Firestore range filters match only documents that have the field, so devices without a
        // "lastSeen" are never deleted here.
        val oldDevices = db.document(uid)
            .collection("devices")
            .whereLessThan("lastSeen", cutoff)
            .get()
            .await()

        // The deletes run one at a time, not as a single atomic batch.
        for (doc in oldDevices.documents) {
            doc.reference.delete().await()
        }
    }

    // -------------------------
    // EXPENSES
    // -------------------------

    fun getExpensesFlow(): Flow<List<ExpenseEntity>> = callbackFlow {
        val uid = auth.currentUser?.uid

        // With no user signed in, the flow emits one empty list and then completes.
        if (uid == null) {
            trySend(emptyList())
            close()
            return@callbackFlow
        }

        val listener = db.document(uid)
            .collection("expenses")
            .addSnapshotListener { snapshot, error ->

                if (error != null || snapshot == null) return@addSnapshotListener

                // Errors and null snapshots are skipped, so collectors keep the last list and
                // never see an error. Each emission is the whole collection, not the changes.
                val expenses = snapshot.toObjects(ExpenseEntity::class.java)
                trySend(expenses)
            }

        // awaitClose keeps the producer alive until the collector cancels, and then it detaches
        // the listener.
        awaitClose { listener.remove() }
    }

    fun getDeviceStatusFlow(deviceId: String): Flow<Pair<Boolean, Long>> = callbackFlow {
        val uid = auth.currentUser?.uid
    
        if (uid == null) {
            trySend(false to 0L)
            close()
            return@callbackFlow
        }
    
        val listener = db.document(uid)
            .collection("devices")
            .document(deviceId)
            .addSnapshotListener { snapshot, _ ->
                
                if (snapshot == null || !snapshot.exists()) {
                    // A missing document, or a null snapshot after a listener error, is reported
                    // the same way as being signed out.
                    trySend(false to 0L)
                    return@addSnapshotListener
                }
                
                val active = snapshot.getBoolean("active") ?: false
                // The version here comes from the device document, not from the user document that
                // suspendSessionAfterPasswordReset increments.
                val lastVersion = snapshot.getLong("sessionVersion") ?: 0L
    
                // Emit pair {Active, SessionVersion}
                trySend(active to lastVersion)
            }
    
        awaitClose { listener.remove() }
    }

    fun getUserSessionVersionFlow(): Flow<Long> = callbackFlow {
        val uid = auth.currentUser?.uid
        if (uid == null) {
            trySend(0L)
            close()
            return@callbackFlow
        }

        val listener = db.document(uid).addSnapshotListener { snapshot, _ ->
            val version = snapshot?.getLong("sessionVersion") ?: 0L
            trySend(version)
        }
        awaitClose { listener.remove() }
    }

    suspend fun updateDeviceLastSeen(deviceId: String) {
        val uid = auth.currentUser?.uid ?: return
        db.document(uid)
            .collection("devices")
            .document(deviceId)
            .update("lastSeen", System.currentTimeMillis())
            .await()
    }

    // -------------------------
    // CLEAR ALL EXPENSES
    // -------------------------

    suspend fun deleteAllExpensesFromFirestore() {
        val uid = auth.currentUser?.uid ?: return

        val userDoc = db.document(uid)
        val expensesRef = userDoc.collection("expenses")

        // The whole expenses collection is fetched just to collect the references to delete.
        val snapshot = expensesRef.get().await()

        if (snapshot.isEmpty) return

        // A single batch makes the deletion all-or-nothing.
        val batch = FirebaseFirestore.getInstance().batch()
        snapshot.documents.forEach { doc ->
            batch.delete(doc.reference)
        }
        batch.commit().await()
    }
}
