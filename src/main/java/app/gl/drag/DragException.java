/*
 * Unchecked exception type for the drag package, created only through a package-private
 * no-argument constructor.
 */
package app.gl.drag;

public class DragException extends RuntimeException {
    DragException() {
    }
}
