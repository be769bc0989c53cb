/*
 * Stand-in (stubs/) for the chain platform's contract VM: marks a contract field that the VM
 * fills from the ledger before a call and writes back after a successful one.
 */
package cn.dralatia.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StoreField {
    /** The VM's storage kind of the field; the stand-in wires fields by their Java type instead. */
    int hvmType() default 0;
}
