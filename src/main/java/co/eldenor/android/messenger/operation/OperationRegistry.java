package co.eldenor.android.messenger.operation;

import co.eldenor.android.sdk.util.ArgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of {@link BaseOperation} instances.
 */
public final class OperationRegistry {

    /**
     * Map of the active operations, keyed by owner.
     */
    private static final Map<Object, List<BaseOperation>> REGISTRY =
            new HashMap<Object, List<BaseOperation>>();

    /**
     * Singleton instance of the registry.
     */
    private static OperationRegistry mInstance;

    /**
     * Private so the single instance comes only from getInstance().
     */
    private OperationRegistry() { }

    /**
     * Synchronized so two threads cannot each create an instance on first use.
     */
    public synchronized static OperationRegistry getInstance() {
        if (mInstance == null) {
            mInstance = new OperationRegistry();
        }
        return mInstance;
    }

    /**
     * Registers an operation for the object.
     *
     * @param owner object that owns the operation, such as a fragment or activity
     * @param operation operation being performed
     */
    public static void register(Object owner, BaseOperation operation) {
        // The owner is set on the operation before the registry entry is made.
        operation.setOwner(owner);
        OperationRegistry.getInstance().registerOperation(owner, operation);
    }

    /**
     * Unregisters all operations of the owner.
     *
     * @param owner owner to unregister operations for
     */
    public static void unregister(Object owner) {
        OperationRegistry.getInstance().unregisterOwner(owner);
    }

    /**
     * Registers an operation for the object.
     *
     * @param owner object that owns operations, such as a fragment or activity
     * @param operation operation being performed
     */
    private void registerOperation(Object owner, BaseOperation operation) {
        ArgUtils.notNull(owner, "owner");
        ArgUtils.notNull(operation, "operation");

        // The registry is a plain HashMap, so every read and write of it must hold this lock.
        synchronized (REGISTRY) {
            List<BaseOperation> operations = REGISTRY.get(owner);
            if (operations == null) {
                operations = new ArrayList<BaseOperation>();
                // An owner gets a list on its first operation; later operations are appended, and
                // adding the same one twice keeps both entries.
                REGISTRY.put(owner, operations);
            }

            // add the operation to the owner mapping
            operations.add(operation);
        }
    }

    /**
     * Removes reference to the operation.
     * @param owner object that owns operations, such as a fragment or activity
     * @param operation to be removed
     */
    public static void removerOperation(Object owner, BaseOperation operation) {
        // A null owner means the operation was never registered, so there is nothing to remove.
        if (owner == null) {
            return;
        }

        List<BaseOperation> operations = REGISTRY.get(owner);
        if (operations != null && !operations.isEmpty()) {
            // The owner entry stays in the map even when its list becomes empty; only
            // unregisterOwner removes it.
            operations.remove(operation);
        }
    }

    /**
     * Unregisters all operations of the owner.
     *
     * @param owner owner to unregister operations for
     */
    private void unregisterOwner(Object owner) {
        // Callbacks are cleared before the entry is removed, so operations still running deliver
        // no result to an owner that has left.
        ArgUtils.notNull(owner, "owner");

        synchronized (REGISTRY) {
            List<BaseOperation> records = REGISTRY.get(owner);
            // An owner with nothing registered is ignored.
            if (records != null) {

                // clear the callback for each operation
                for (final BaseOperation operation : records) {
                    operation.clearCallback();
                }

                // remove the owner and all records
                REGISTRY.remove(owner);
            }
        }
    }

    /**
     * Clears the operation registry.
     */
    public void clear() {
        synchronized (REGISTRY) {
            // Every callback is cleared before the map is emptied.
            for (final Object owner : REGISTRY.keySet()) {
                List<BaseOperation> operations = REGISTRY.get(owner);

                // clear the callback
                for (final BaseOperation operation : operations) {
                    operation.clearCallback();
                }
            }

            // clear the registry
            REGISTRY.clear();
        }
    }
}
