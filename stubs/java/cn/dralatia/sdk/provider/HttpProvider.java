/*
 * Stand-in (stubs/) for the chain platform's client SDK: a connection to one node.
 */
package cn.dralatia.sdk.provider;

import cn.dralatia.sdk.node.LocalNode;

public interface HttpProvider {
    LocalNode getNode();
}
