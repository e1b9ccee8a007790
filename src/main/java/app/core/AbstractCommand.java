/*
 * Abstract command base; each subclass reaches BaseComponent through a constructor passing 0.
 */
package app.core;

import base.BaseComponent;

public abstract class AbstractCommand extends BaseComponent {
    protected AbstractCommand() {
        super(0);
    }
}
