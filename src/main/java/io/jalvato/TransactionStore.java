/*
 * Keeps one process-wide transaction id, which init replaces and requests read when they are sent.
 */
package io.jalvato;

import java.util.UUID;

/**
 * Holds the current transaction's id in memory, so every start is a new transaction.
 */
public class TransactionStore {
    private static String transactionId;

    /**
     * Replaces the current id with a new random one.
     */
    public static void beginTransaction() {
        // UUID.randomUUID gives a random version-4 id, stored in its 36-character string form.
        transactionId = UUID.randomUUID().toString();
    }

    /**
     * Null until a transaction begins.
     */
    public static String getTransactionId() {
        return transactionId;
    }
}
