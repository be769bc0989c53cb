/*
 * Stand-in (stubs/) for the chain platform's contract VM: the key and value hash codes that a
 * collection recorded when it first read an entry, to detect in-place changes.
 */
package cn.dralatia.core;

class KVHashcodeRecord {
    final HyperCollection<?> map;
    final int kCode;
    final int vCode;

    KVHashcodeRecord(HyperCollection<?> map, int kCode, int vCode) {
        this.map = map;
        this.kCode = kCode;
        this.vCode = vCode;
    }
}
