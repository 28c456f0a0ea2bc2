/*
 * Callbacks for drag start, moves between adapter positions, and drag end.
 */
package g.app.gl.al.homescreen;

public interface ItemMoveListener {


    void onItemSelected(int position);

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemClear(int position);

}
