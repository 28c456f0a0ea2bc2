/*
 * Contract for a drawer container that can drop its current drag state.
 */
package g.app.gl.al.views;

/**
 * A drawer container whose drag state can be dropped, e.g. when the drawer is closed by other means.
 */
public interface DrawerHolder {
    void reset();
}
