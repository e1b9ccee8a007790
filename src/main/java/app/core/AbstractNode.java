/*
 * Abstract node base; each subclass reaches BaseComponent through a constructor passing 0.
 */
package app.core;

import base.BaseComponent;

public abstract class AbstractNode extends BaseComponent {
    protected AbstractNode() {
        super(0);
    }
}
