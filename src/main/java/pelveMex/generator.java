/*
 * Fills the geomap table in a PostgreSQL database with the coordinates of random IPv4 addresses
 * looked up in a GeoLite2 City database. main empties the table, lists the working directory,
 * picks the .mmdb file from one of two relative paths, then reads the current highest id through a
 * temporary row. It loops until 3000 addresses have given coordinates, inserting each and starting
 * a MyRunnable thread with the expected id and the shared Statement. A fixed pause lets those
 * threads run before the Statement and connection are closed.
 */
package pelveMex;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.AddressNotFoundException;
import com.maxmind.geoip2.model.CityResponse;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.ZonedDateTime;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class generator {

    public static void main(String[] args) throws UnknownHostException, IOException {

        Connection c = null;
        // The JDBC URL can be overridden with the db.url system property; otherwise the built-in
        // default is used.
        String url = System.getProperty("db.url", "jdbc:postgresql://192.168.178.34:5432/mydb");
        String user = "geouser";
        String password = "";


        try {
            // Klasse laden
            Class.forName("org.postgresql.Driver");

            //aufbau der connection
            c = DriverManager.getConnection(url, user, password);

            // This one Statement runs every query and insert below and is also handed to each
            // started thread.
            Statement stmt = c.createStatement();

            // vorhandene Eintraege zaehlen, danach die Tabelle leeren
            int rowCount= 0;
            ResultSet rset = stmt.executeQuery("SELECT * FROM geomap;");
            while (rset.next()) {
                // Rows are counted by stepping through the whole result, so rowCount is the table
                // size before the DELETE below.
                ++rowCount;
            }
            stmt.execute("DELETE FROM geomap;");

            // Arbeitsverzeichnis auflisten und nach GeoLite2-City.mmdb suchen
            Path currentPath = Paths.get("").toAbsolutePath();
            // The walk only prints each folder and file relative to the working directory; it does
            // not change which file is used later.
            Files.walkFileTree(currentPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    System.out.println("Folder: " + currentPath.relativize(dir));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    System.out.println("File: " + currentPath.relativize(file));

                    // The test is on the relative path text, so a matching file in any subfolder
                    // also prints "yes".
                    if (currentPath.relativize(file).toString().contains("GeoLite2-City.mmdb")){
                        System.out.println("yes");
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    // A file that cannot be read is reported on stderr and the walk goes on
                    // instead of aborting.
                    System.err.println(exc);
                    return FileVisitResult.CONTINUE;
                }
            });


            // Pfad zur GeoLite2-Datenbank, mit Ausweichpfad
            File file = new File("src/pelveMex/resources/GeoLite2-City.mmdb");


            // If neither path exists, file still points at the second one, and opening the reader
            // in the loop fails, which ends the run through the outer catch.
            if (file.exists()){
                System.out.println("File exists!");

            } else {
                System.out.println("File does not exist!");
                file = new File("sources/GeoLite2-City.mmdb");
                if (file.exists()){
                    System.out.println("File exists!");
                } else {
                    System.out.println("File still doesnt exists.. thats kinda bad");
                }
            }


            System.out.println("Total number of records = " +rowCount);


            // Platzhalter-Eintrag, um die aktuelle hoechste id zu ermitteln; wird danach wieder geloescht
            stmt.executeUpdate("insert into geomap(time,latitude,longitude) values('NOW()','283.233','0')");


            // MAX(id) includes the placeholder just inserted, so maxId is that row's id even
            // though the table was emptied above.
            ResultSet rs = stmt.executeQuery("SELECT MAX(id) FROM geomap");
            rs.next();
            int maxId = rs.getInt(1);


            // The sentinel latitude 283.233 lies outside the -90 to 90 range of real coordinates,
            // so this delete removes only the placeholder.
            stmt.executeUpdate("DELETE FROM geomap WHERE latitude = 283.233 AND longitude = 0;");


            int I;
            for(I = 0; I < 3000; I++) {
                String randomIp = generatePublicIPAddress();

                Double latitude = 0.0;
                Double longitude = 0.0;

                // A new reader is opened and closed by try-with-resources on every iteration.
                try (DatabaseReader reader = new DatabaseReader.Builder(file).build()) {

                    InetAddress ipAddress = InetAddress.getByName(randomIp);

                    if (ipAddress == null) {
                        I = I - 1;
                        throw new IOException("IP address not found");
                    }

                    // Get the city using the IP address
                    CityResponse response = reader.city(ipAddress);
                    latitude = response.getLocation().getLatitude();
                    longitude = response.getLocation().getLongitude();

                    System.out.println(randomIp + " | " + "long: " + longitude + " | " + "latitude: " + latitude);

                    // A location record may lack coordinates, leaving them null; such addresses
                    // are retried rather than stored.
                    if (longitude != null && latitude != null){
                        stmt.executeUpdate("insert into geomap(time,latitude,longitude) values('NOW()'," +"'"+latitude+"'"+ ","+"'"+ longitude +"'"+")");

                        TimeUnit.MILLISECONDS.sleep(4);
                        System.out.println("oder hier?");

                        // The id passed on is maxId + I + 1, e.g. maxId 500 and I 0 give 501; it
                        // names the row just inserted only if ids rise by one per insert after the
                        // placeholder.
                        System.out.println(maxId + I + 1);

                        Runnable myRunnable = new MyRunnable(maxId + I + 1, stmt); // Hier wird ein Runnable-Objekt erstellt
                        Thread myThread = new Thread(myRunnable); // Hier wird ein Thread-Objekt erstellt und das Runnable-Objekt wird übergeben
                        // Each thread starts at once and is never joined; only the fixed pause
                        // after the loop waits for them.
                        myThread.start();
                        rs.close();

                    } else {
                        I = I - 1;
                        System.out.println("longitude latitude nicht da dies das");
                    }

                } catch (Exception e){
                    System.out.println(e);
                    System.out.println("joa");
                    // only an address missing from the database is retried; other errors end the run
                    if (!(e instanceof AddressNotFoundException)) throw e;
                    I = (I - 1);
                }
            }


            // warten, damit die gestarteten Threads fertig werden
            TimeUnit.SECONDS.sleep(25);


            // Closing comes after the pause because the started threads hold the same Statement.
            stmt.close();
            c.close();

        }
        catch ( Exception e ) {
            System.out.println("ganz unten junge");
            System.err.println( e.getClass().getName()+": "+ e.getMessage() );
            // Any failure ends the program with status 1.
            System.exit(1);
        }

    }


    /**
     * Times InetAddress.isReachable with a 40 ms timeout and returns the elapsed milliseconds, or
     * 0 if the host does not answer; the start time is taken before name resolution, so a hostname
     * lookup counts toward the result.
     */
    public static long sendPingRequest(String ipAddress)
            throws UnknownHostException, IOException
    {
        // time before making ping request
        long timeMilli1 = ZonedDateTime.now().toInstant().toEpochMilli();

        // creating object qual to InetAddress ip address
        InetAddress host = InetAddress.getByName(ipAddress);
        if (host.isReachable(40)) {

            // time after ping request is complete
            long timeMilli2
                    = ZonedDateTime.now().toInstant().toEpochMilli();

            // calculating time for completing ping request
            long time = (timeMilli2 - timeMilli1);
            System.out.println(ipAddress + "  " + time);
            return time;
        }
        else {
            System.out.println("Sorry ! We can't reach to this host");
            return 0;
        }
    }
    public static String generatePublicIPAddress() {
        // generates a random IPv4 address outside the private, loopback and link-local ranges
        Random rand = new Random();
        String ipAddress = "";
        boolean isValidIP = false;
        while(!isValidIP) {
            int firstOctet = rand.nextInt(256);
            int secondOctet = rand.nextInt(256);
            int thirdOctet = rand.nextInt(256);
            int fourthOctet = rand.nextInt(256);
            if (firstOctet == 10 || (firstOctet == 172 && secondOctet >= 16 && secondOctet <= 31) || (firstOctet == 192 && secondOctet == 168) || (firstOctet == 169 && secondOctet == 254) || firstOctet == 127) {
                // IP address is in a private range, so generate a new one
                continue;
            }
            ipAddress = firstOctet + "." + secondOctet + "." + thirdOctet + "." + fourthOctet;
            isValidIP = true;
        }
        return ipAddress;
    }


}
