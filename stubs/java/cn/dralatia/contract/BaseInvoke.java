/*
 * Stand-in (stubs/) for the chain platform's contract VM: a bean that the VM runs against a
 * deployed contract instance, as one transaction.
 */
package cn.dralatia.contract;

public interface BaseInvoke<T, C> {
    T invoke(C contract);
}
