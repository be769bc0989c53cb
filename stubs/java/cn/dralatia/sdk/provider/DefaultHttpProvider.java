/*
 * Stand-in (stubs/) for the chain platform's client SDK: a provider for a node URL. Each URL has
 * one in-process LocalNode, created on first use.
 */
package cn.dralatia.sdk.provider;

import cn.dralatia.sdk.node.LocalNode;

import java.util.HashMap;
import java.util.Map;

public class DefaultHttpProvider implements HttpProvider {
    private static final Map<String, LocalNode> NODES = new HashMap<>();

    private final String url;

    private DefaultHttpProvider(String url) {
        this.url = url;
    }

    @Override
    public LocalNode getNode() {
        synchronized (NODES) {
            LocalNode node = NODES.get(url);
            if (node == null) {
                node = new LocalNode();
                NODES.put(url, node);
            }
            return node;
        }
    }

    public static class Builder {
        private String url;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public DefaultHttpProvider build() {
            if (url == null) {
                throw new IllegalStateException("no url");
            }
            return new DefaultHttpProvider(url);
        }
    }
}
