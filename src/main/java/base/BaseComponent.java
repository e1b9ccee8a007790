/*
 * Abstract base class whose subclasses pass an int flags value to its constructor.
 */
package base;

public abstract class BaseComponent {
    protected BaseComponent(int flags) {
    }
}
