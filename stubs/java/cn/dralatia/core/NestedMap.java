/*
 * Stand-in (stubs/) for the chain platform's contract VM: the map type of contract fields. It
 * behaves as HyperMap.
 */
package cn.dralatia.core;

public class NestedMap<K, V> extends HyperMap<K, V> {
}
