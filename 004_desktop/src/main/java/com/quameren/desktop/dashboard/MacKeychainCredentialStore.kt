/*
 * Keeps one secret per account id in the macOS Keychain by calling Security framework functions
 * through JNA, and uses Core Foundation to release the item references those calls return. Every
 * public method holds one lock, checks the account id, and copies the fixed service name and the
 * account into short-lived native buffers. Each then looks the item up before acting: read returns
 * the stored bytes, write adds or updates, and remove deletes. Any status other than success or
 * not-found becomes a DashboardException, and the Java byte arrays and native buffers built here
 * are zeroed after use.
 */
package com.quameren.desktop.dashboard

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class MacKeychainCredentialStore(
    private val securityLibrary: SecurityLibrary = SecurityLibrary.instance,
    private val coreFoundationLibrary: CoreFoundationLibrary = CoreFoundationLibrary.instance,
) : KeyValueStore {

    /**
     * Serializes read, write and remove on this instance, so write's lookup followed by an add or
     * update never interleaves with another call through the same store.
     */
    private val lock = ReentrantLock()

    override fun read(account: String): String? = lock.withLock {
        // Ids must be 1 to 253 characters of lowercase ASCII letters, digits, dots and hyphens:
        // "team-a.prod" passes, while "Team" or an empty string throws IllegalArgumentException
        // before any native call.
        require(account.matches(Regex("[a-z0-9.-]{1,253}"))) {
            "Hosted publisher account id is invalid."
        }
        val service = SERVICE.toByteArray(Charsets.UTF_8)
        val accountValue = account.toByteArray(Charsets.UTF_8)
        // Both native buffers exist only while the lookup and the branch below run, and each is
        // cleared when its block returns or throws.
        withBuffer(service) { serviceBuffer, serviceLength ->
            withBuffer(accountValue) { accountBuffer, accountLength ->
                val actualLength = IntByReference()
                val data = PointerByReference()
                val item = PointerByReference()
                // Passing actualLength and data asks the lookup to return the secret bytes and
                // their length along with the item reference.
                when (
                    val status = securityLibrary.copyMatching(
                        keychain = null,
                        serviceLength = serviceLength,
                        service = serviceBuffer,
                        accountLength = accountLength,
                        account = accountBuffer,
                        actualLength = actualLength,
                        data = data,
                        item = item,
                    )
                ) {
                    // A missing item reads as null rather than an error; the lookup returned
                    // nothing, so there is nothing to release.
                    ERR_SEC_ITEM_NOT_FOUND -> null
                    NO_ERROR -> try {
                        // The length is checked in bytes before copying: a stored value of 20 or
                        // 600 bytes yields null, matching the 32..512 bound that isValidCredential
                        // applies to characters.
                        if (actualLength.value !in 32..512) {
                            null
                        } else {
                            (data.value?.getByteArray(0, actualLength.value) ?: ByteArray(0)).let { bytes ->
                                try {
                                    // The decoded text must still pass isValidCredential, so a
                                    // 40-byte value that contains a space also yields null.
                                    String(bytes, Charsets.UTF_8).takeIf(::isValidCredential)
                                } finally {
                                    // Wipes the Java copy of the secret whether or not decoding
                                    // and validation succeed.
                                    bytes.fill(0)
                                }
                            }
                        }
                    } finally {
                        // Runs after every successful lookup, including those that end in the null
                        // results above, so the returned data and item reference are released
                        // once.
                        data.value?.let { securityLibrary.releaseItem(keychain = null, data = it) }
                        item.value?.let(coreFoundationLibrary::release)
                    }
                    else -> throwKeychainError("read", status)
                }
            }
        }
    }

    override fun write(account: String, password: String) = lock.withLock {
        // The secret is checked before it is encoded, so a rejected secret throws before any byte
        // copy exists that would need wiping.
        require(isValidCredential(password)) { "Hosted publisher credential has an invalid shape." }
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        // The account check sits inside this try so that passwordBytes is zeroed even when the id
        // is rejected.
        try {
            require(account.matches(Regex("[a-z0-9.-]{1,253}"))) {
                "Hosted publisher account id is invalid."
            }
            val service = SERVICE.toByteArray(Charsets.UTF_8)
            val accountValue = account.toByteArray(Charsets.UTF_8)
            withBuffer(service) { serviceBuffer, serviceLength ->
                withBuffer(accountValue) { accountBuffer, accountLength ->
                    val item = PointerByReference()
                    // This lookup asks only for the item reference, not the data, because it only
                    // has to decide between adding and updating.
                    when (
                        val lookupStatus = securityLibrary.copyMatching(
                            keychain = null,
                            serviceLength = serviceLength,
                            service = serviceBuffer,
                            accountLength = accountLength,
                            account = accountBuffer,
                            actualLength = null,
                            data = null,
                            item = item,
                        )
                    ) {
                        // With no existing item, a new one is added from the service, account and
                        // secret, and the new item reference is not requested.
                        ERR_SEC_ITEM_NOT_FOUND -> {
                            val storeStatus = securityLibrary.addItem(
                                keychain = null,
                                serviceLength = serviceLength,
                                service = serviceBuffer,
                                accountLength = accountLength,
                                account = accountBuffer,
                                passwordLength = passwordBytes.size,
                                password = passwordBytes,
                                item = null,
                            )
                            if (storeStatus != NO_ERROR) throwKeychainError("store", storeStatus)
                        }
                        // With an existing item, only its secret bytes are replaced and no
                        // attribute changes are passed; the reference from the lookup is then
                        // released.
                        NO_ERROR -> try {
                            val updateStatus = securityLibrary.updateItem(
                                item = item.value,
                                attributes = null,
                                passwordLength = passwordBytes.size,
                                password = passwordBytes,
                            )
                            if (updateStatus != NO_ERROR) throwKeychainError("update", updateStatus)
                        } finally {
                            item.value?.let(coreFoundationLibrary::release)
                        }
                        else -> throwKeychainError("find", lookupStatus)
                    }
                }
            }
        } finally {
            passwordBytes.fill(0)
        }
    }

    override fun remove(account: String) = lock.withLock {
        require(account.matches(Regex("[a-z0-9.-]{1,253}"))) {
            "Hosted publisher account id is invalid."
        }
        val service = SERVICE.toByteArray(Charsets.UTF_8)
        val accountValue = account.toByteArray(Charsets.UTF_8)
        withBuffer(service) { serviceBuffer, serviceLength ->
            withBuffer(accountValue) { accountBuffer, accountLength ->
                val item = PointerByReference()
                when (
                    val lookupStatus = securityLibrary.copyMatching(
                        keychain = null,
                        serviceLength = serviceLength,
                        service = serviceBuffer,
                        accountLength = accountLength,
                        account = accountBuffer,
                        actualLength = null,
                        data = null,
                        item = item,
                    )
                ) {
                    // Removing an id that has no stored item does nothing.
                    ERR_SEC_ITEM_NOT_FOUND -> Unit
                    NO_ERROR -> try {
                        val deleteStatus = securityLibrary.deleteItem(item.value)
                        // A not-found status from delete is accepted too, so remove succeeds
                        // whether or not the item is still there when it is deleted.
                        if (deleteStatus != NO_ERROR && deleteStatus != ERR_SEC_ITEM_NOT_FOUND) {
                            throwKeychainError("delete", deleteStatus)
                        }
                    } finally {
                        item.value?.let(coreFoundationLibrary::release)
                    }
                    else -> throwKeychainError("find", lookupStatus)
                }
            }
        }
    }

    // Copies the bytes into native memory for the call, then wipes both the native copy and the array.
    private fun <T> withBuffer(
        value: ByteArray,
        block: (Pointer, Int) -> T,
    ): T {
        // At least one byte is allocated, so an empty array still gets a native block, while the
        // length passed to block stays value.size.
        val buffer = Memory(maxOf(value.size, 1).toLong())
        buffer.write(0, value, 0, value.size)
        return try {
            block(buffer, value.size)
        } finally {
            // Clears the native memory and then the caller's array, so callers must pass copies
            // they no longer need.
            buffer.clear()
            value.fill(0)
        }
    }

    /**
     * Builds the message from the operation verb and the raw status; for example, ("update", -1)
     * produces "...could not update the ... credential (status -1)."
     */
    private fun throwKeychainError(operation: String, status: Int): Nothing = throw DashboardException(
        "macOS Keychain could not $operation the Acme dashboard publisher credential (status $status)."
    )

    /**
     * Accepts 32 to 512 characters, each a letter, digit, underscore or hyphen; isLetterOrDigit
     * also admits non-ASCII letters, so a value can pass here while its UTF-8 form has more bytes
     * than characters.
     */
    private fun isValidCredential(credential: String): Boolean =
        credential.length in 32..512 && credential.all { it.isLetterOrDigit() || it == '_' || it == '-' }

    /**
     * JNA binds these native signatures; each method returns an integer status, and this class
     * treats 0 as success.
     */
    interface SecurityLibrary : Library {
        fun copyMatching(
            keychain: Pointer?,
            serviceLength: Int,
            service: Pointer,
            accountLength: Int,
            account: Pointer,
            actualLength: IntByReference?,
            data: PointerByReference?,
            item: PointerByReference?,
        ): Int

        fun addItem(
            keychain: Pointer?,
            serviceLength: Int,
            service: Pointer,
            accountLength: Int,
            account: Pointer,
            passwordLength: Int,
            password: ByteArray,
            item: PointerByReference?,
        ): Int

        fun updateItem(
            item: Pointer?,
            attributes: Pointer?,
            passwordLength: Int,
            password: ByteArray,
        ): Int

        fun deleteItem(item: Pointer?): Int

        fun releaseItem(keychain: Pointer?, data: Pointer?): Int

        companion object {
            /**
             * Loaded lazily on first use of the default, so a store built with substitutes for
             * both libraries never loads the frameworks.
             */
            val instance: SecurityLibrary by lazy {
                Native.load("Security", SecurityLibrary::class.java)
            }
        }
    }

    interface CoreFoundationLibrary : Library {
        fun release(item: Pointer?)

        companion object {
            val instance: CoreFoundationLibrary by lazy {
                Native.load("CoreFoundation", CoreFoundationLibrary::class.java)
            }
        }
    }

    companion object {
        /**
         * Every item this store reads, writes or removes uses this one service name, and the
         * account id tells the items apart.
         */
        private const val SERVICE = "run.ipek.hosted-dashboard.publisher"
        private const val NO_ERROR = 0
        /**
         * Lookup and delete both report this status when no matching item exists.
         */
        private const val ERR_SEC_ITEM_NOT_FOUND = -25300
    }
}
