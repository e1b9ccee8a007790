/*
 * Abstract session base; each subclass reaches BaseComponent through a constructor passing 0.
 */
package app.core;

import base.BaseComponent;

public abstract class AbstractSession extends BaseComponent {
    protected AbstractSession() {
        super(0);
    }
}
