package pelveMex;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

/**
 * Expires one point of the live map: waits 20 seconds, then deletes the geomap row with its id.
 */
public class MyRunnable implements Runnable {

    private final int id;
    private final Statement stmt;

    public MyRunnable(int id, Statement stmt) {
        this.id = id;
        this.stmt = stmt;
    }

    @Override
    public void run() {
        try {
            TimeUnit.SECONDS.sleep(20);
            try (PreparedStatement delete = stmt.getConnection().prepareStatement("DELETE FROM geomap WHERE id = ?")) {
                delete.setInt(1, id);
                delete.executeUpdate();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
