package org.braledex.opendj.ldap;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.braledex.util.Reject;

/**
 * A consistent hash map: partitions are placed on an MD5 hash ring as weighted virtual nodes, and a key belongs to
 * the partition of the first virtual node at or after the key's hash.
 *
 * @param <P> the type of the partitions
 */
public final class ConsistentHashMap<P> {
    /** Number of virtual nodes of a partition put without a weight. */
    private static final int DEFAULT_WEIGHT = 100;

    private final NavigableMap<Integer, String> ring = new TreeMap<>();
    private final Map<String, P> partitions = new LinkedHashMap<>();
    private final Map<String, Integer> weights = new LinkedHashMap<>();

    /**
     * Puts a partition with the default weight.
     *
     * @param partitionId the partition identifier
     * @param partition the partition
     * @return this map
     */
    public ConsistentHashMap<P> put(final String partitionId, final P partition) {
        return put(partitionId, partition, DEFAULT_WEIGHT);
    }

    /**
     * Puts a partition, replacing any partition of the same identifier.
     *
     * @param partitionId the partition identifier
     * @param partition the partition
     * @param weight the number of virtual nodes of the partition
     * @return this map
     */
    public synchronized ConsistentHashMap<P> put(final String partitionId, final P partition, final int weight) {
        Reject.ifNull(partitionId, partition);
        Reject.ifTrue(weight <= 0, "weight must be positive");
        final Integer oldWeight = weights.put(partitionId, weight);
        for (int i = 0; oldWeight != null && i < oldWeight; i++) {
            ring.remove(hash(partitionId + i), partitionId);
        }
        for (int i = 0; i < weight; i++) {
            ring.put(hash(partitionId + i), partitionId);
        }
        partitions.put(partitionId, partition);
        return this;
    }

    /**
     * Returns the partition of the given key.
     *
     * @param key the key
     * @return the partition, or {@code null} when the map is empty
     */
    public synchronized P get(final String key) {
        if (ring.isEmpty()) {
            return null;
        }
        final Map.Entry<Integer, String> node = ring.ceilingEntry(hash(key));
        return partitions.get(node != null ? node.getValue() : ring.firstEntry().getValue());
    }

    /**
     * Returns every partition, in the order they were first put.
     *
     * @return the partitions
     */
    public synchronized Collection<P> getAll() {
        return new ArrayList<>(partitions.values());
    }

    private static int hash(final String key) {
        try {
            final byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF_8));
            return (md5[0] & 0xFF) << 24 | (md5[1] & 0xFF) << 16 | (md5[2] & 0xFF) << 8 | md5[3] & 0xFF;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
