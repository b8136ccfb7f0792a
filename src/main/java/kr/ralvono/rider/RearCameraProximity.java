/*
 * Holds camera points parsed from a CSV and answers which not-yet-announced camera lies nearest a
 * position within 200 m. read is strict: exact header, three fields per row, unique non-empty ids,
 * in-range coordinates. Any bad row fails the whole load with IOException. Callers pair
 * nearestUnannounced with markAnnounced. The announced set lasts as long as the object, so a
 * camera is returned at most once after it is marked.
 */
package kr.ralvono.rider;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RearCameraProximity {
  private static final String HEADER = "camera_id,latitude,longitude";
  private static final double RADIUS_METERS = 200;
  private final List<Camera> cameras;
  /**
   * Ids already spoken; never cleared.
   */
  private final Set<String> announced = new HashSet<>();

  private RearCameraProximity(List<Camera> rows) { cameras = rows; }

  static RearCameraProximity read(BufferedReader reader) throws IOException {
    String header = reader.readLine();
    if (header == null || !HEADER.equals(header.replace("\uFEFF", "").trim()))
      throw new IOException("Invalid rear camera CSV header");
    List<Camera> rows = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    for (String line; (line = reader.readLine()) != null; ) {
      if (line.trim().isEmpty()) continue;
      // Limit -1 keeps trailing empty fields: "a,1,2," yields four fields and is rejected instead
      // of passing as three.
      String[] fields = line.split(",", -1);
      if (fields.length != 3 || fields[0].trim().isEmpty())
        throw new IOException("Invalid rear camera CSV row");
      try {
        String id = fields[0].trim();
        double latitude = Double.parseDouble(fields[1].trim());
        double longitude = Double.parseDouble(fields[2].trim());
        // ids.add returns false for a repeated id. NaN coordinates also fail validCoordinates
        // because comparisons with NaN are false.
        if (!validCoordinates(latitude, longitude) || !ids.add(id))
          throw new IOException("Invalid coordinates or duplicate rear camera ID");
        rows.add(new Camera(id, latitude, longitude));
      } catch (NumberFormatException invalid) {
        throw new IOException("Invalid rear camera CSV coordinate", invalid);
      }
    }
    return new RearCameraProximity(rows);
  }

  boolean isEmpty() { return cameras.isEmpty(); }

  String nearestUnannounced(double latitude, double longitude) {
    if (!validCoordinates(latitude, longitude)) return null;
    String nearestId = null;
    // Starting at the radius admits only cameras within 200 m. With <=, a tie goes to the later
    // camera in the list, so of two at 150 m the second wins.
    double nearest = RADIUS_METERS;
    for (Camera camera : cameras) {
      if (announced.contains(camera.id)) continue;
      // Cheap latitude prefilter (about 220 m) before the exact distance.
      if (Math.abs(latitude - camera.latitude) > 0.002) continue;
      double distance = distanceMeters(latitude, longitude, camera);
      if (distance <= nearest) {
        nearest = distance;
        nearestId = camera.id;
      }
    }
    return nearestId;
  }

  void markAnnounced(String id) { announced.add(id); }

  private static boolean validCoordinates(double latitude, double longitude) {
    return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
  }

  // Haversine distance on a sphere with the Earth's mean radius.
  private static double distanceMeters(double latitude, double longitude, Camera camera) {
    double deltaLatitude = Math.toRadians(camera.latitude - latitude) / 2;
    double deltaLongitude = Math.toRadians(camera.longitude - longitude) / 2;
    double a = Math.sin(deltaLatitude) * Math.sin(deltaLatitude) +
      Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(camera.latitude)) *
      Math.sin(deltaLongitude) * Math.sin(deltaLongitude);
    // Capping a at 1 keeps rounding error from pushing asin out of its domain, which would give
    // NaN.
    return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, a)));
  }

  private static final class Camera {
    final String id;
    final double latitude, longitude;
    Camera(String cameraId, double latitude, double longitude) {
      id = cameraId;
      this.latitude = latitude;
      this.longitude = longitude;
    }
  }
}
