package com.sohu.common.connectionpool;

/**
 * A result read from a pooled connection; SnapshotResult is one.
 */
public interface Result {
}
