package com.lannonor.geoprocessing.nmea;

/**
 * Class representing a GPGGA NMEA sentence
 * GPGGA - Global Positioning System Fix Data
 * Contains fix information, position, fix quality, number of satellites, HDOP, altitude (MSL)
 */
public class GpggaFrame {
    /**
     * Instances are immutable and come only from parse. A field left empty in the sentence keeps
     * the builder default of 0, 0.0, '\0' or null.
     */
    private final String rawSentence;
    private final String utcTime;           // UTC time of position (hhmmss.ss)
    private final double latitude;          // Latitude in decimal degrees
    private final char latitudeDirection;   // N=North, S=South
    private final double longitude;         // Longitude in decimal degrees
    private final char longitudeDirection;  // E=East, W=West
    private final int fixQuality;           // 0=Invalid, 1=GPS, 2=DGPS, 4=RTK, 5=Float RTK
    private final int numberOfSatellites;   // Number of satellites in use
    private final double horizontalDilution; // Horizontal Dilution of Precision (HDOP)
    private final double altitude;          // Altitude above sea level
    private final double geoidalSeparation; // Geoidal separation
    private final String checksum;

    // Private constructor that takes a builder
    private GpggaFrame(Builder builder) {
        this.rawSentence = builder.rawSentence;
        this.utcTime = builder.utcTime;
        this.latitude = builder.latitude;
        this.latitudeDirection = builder.latitudeDirection;
        this.longitude = builder.longitude;
        this.longitudeDirection = builder.longitudeDirection;
        this.fixQuality = builder.fixQuality;
        this.numberOfSatellites = builder.numberOfSatellites;
        this.horizontalDilution = builder.horizontalDilution;
        this.altitude = builder.altitude;
        this.geoidalSeparation = builder.geoidalSeparation;
        this.checksum = builder.checksum;
    }

    
    /**
     * Parses a GPGGA NMEA sentence and returns a GpggaFrame object
     * 
     * @param sentence The NMEA sentence starting with $GPGGA
     * @return A GpggaFrame object
     * @throws IllegalArgumentException if the sentence is invalid
     */
    public static GpggaFrame parse(String sentence) {
        // Only sentences beginning exactly with "$GPGGA" are accepted, so other talker prefixes
        // such as "$GNGGA" are rejected.
        if (sentence == null || !sentence.startsWith("$GPGGA")) {
            throw new IllegalArgumentException("Invalid GPGGA sentence: " + sentence);
        }
        
        // Remove checksum and split into fields
        String dataOnly = sentence;
        String checksum = "";
        // Everything after the first '*' is stored as the checksum and left out of the fields.
        // Without a '*' the whole sentence is split.
        int checksumIndex = sentence.indexOf('*');
        if (checksumIndex != -1) {
            dataOnly = sentence.substring(0, checksumIndex);
            checksum = sentence.substring(checksumIndex + 1);
        }
        
        // Split by commas
        String[] parts = dataOnly.split(",", -1); // -1 to keep empty strings
        // Fifteen fields are the tag plus fourteen GGA data fields. Trailing empty fields still
        // count toward this because of the -1 limit.
        if (parts.length < 15) {
            throw new IllegalArgumentException("Incomplete GPGGA sentence: " + sentence);
        }
        
        // Create a builder and set basic values
        Builder builder = new Builder();
        builder.rawSentence = sentence;
        builder.checksum = checksum;
        
        // A NumberFormatException from any numeric field, including the coordinate conversion, is
        // rethrown as IllegalArgumentException, so callers see one exception type.
        try {
            // Parse each field into the builder
            builder.utcTime = parts[1].isEmpty() ? null : parts[1];
            
            // Latitude (field 2) and direction (field 3)
            if (!parts[2].isEmpty() && !parts[3].isEmpty()) {
                // Latitude is set only when both value and direction are present. Only 'S' negates
                // it; any other direction letter leaves it positive.
                builder.latitude = convertToDecimalDegrees(parts[2]);
                builder.latitudeDirection = parts[3].charAt(0);
                if (builder.latitudeDirection == 'S') {
                    builder.latitude = -builder.latitude;
                }
            }
            
            // Longitude (field 4) and direction (field 5)
            if (!parts[4].isEmpty() && !parts[5].isEmpty()) {
                builder.longitude = convertToDecimalDegrees(parts[4]);
                builder.longitudeDirection = parts[5].charAt(0);
                // As with latitude, only 'W' makes the longitude negative.
                if (builder.longitudeDirection == 'W') {
                    builder.longitude = -builder.longitude;
                }
            }
            
            // Fix quality (field 6)
            if (!parts[6].isEmpty()) {
                // An empty fix quality stays 0, which hasValidFix and GpsCalculator both treat as
                // no fix. An empty HDOP likewise stays 0.0.
                builder.fixQuality = Integer.parseInt(parts[6]);
            }
            
            // Number of satellites (field 7)
            if (!parts[7].isEmpty()) {
                builder.numberOfSatellites = Integer.parseInt(parts[7]);
            }
            
            // HDOP (field 8)
            if (!parts[8].isEmpty()) {
                builder.horizontalDilution = Double.parseDouble(parts[8]);
            }
            
            // Altitude (field 9)
            if (!parts[9].isEmpty()) {
                builder.altitude = Double.parseDouble(parts[9]);
            }
            
            // Geoidal separation (field 11)
            if (parts.length > 11 && !parts[11].isEmpty()) {
                builder.geoidalSeparation = Double.parseDouble(parts[11]);
            }
            
            // Now build and return the immutable object
            return builder.build();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Error parsing numeric values in GPGGA sentence: " + sentence, e);
        }
    }
    
    /**
     * Converts NMEA coordinate format (ddmm.mmmm) to decimal degrees
     */
    private static double convertToDecimalDegrees(String nmeaCoord) {
        double coord = Double.parseDouble(nmeaCoord);
        // Determine if we have a latitude (2 digits before decimal) or longitude (possibly 3 digits)
        int degrees;
        double minutes;
        // A '.' at index 5 or later means three degree digits (dddmm.mmmm).
        if (nmeaCoord.indexOf('.') >= 5) {
            // Longitude format: dddmm.mmmm
            degrees = (int)(coord / 100);
            minutes = coord - (degrees * 100);
        } else {
            // Latitude format: ddmm.mmmm
            degrees = (int)(coord / 100);
            minutes = coord - (degrees * 100);
        }
        // Worked example: "4807.038" gives 48 degrees and 7.038 minutes, so 48 + 7.038/60 =
        // 48.1173. "01131.000" gives 11 + 31/60 = 11.51667.
        double decimalDegrees = degrees + (minutes / 60);
        // Five decimal places of a degree is about 1.1 m of latitude.
        return Math.round(decimalDegrees * 100000) / 100000.0; // Rounded to 5 decimal places
    }
    
    // Getters
    public String getRawSentence() { return rawSentence; }
    public String getUtcTime() { return utcTime; }
    public double getLatitude() { return latitude; }
    public char getLatitudeDirection() { return latitudeDirection; }
    public double getLongitude() { return longitude; }
    public char getLongitudeDirection() { return longitudeDirection; }
    public int getFixQuality() { return fixQuality; }
    public int getNumberOfSatellites() { return numberOfSatellites; }
    public double getHorizontalDilution() { return horizontalDilution; }
    public double getAltitude() { return altitude; }
    public double getGeoidalSeparation() { return geoidalSeparation; }
    public String getChecksum() { return checksum; }
    
    /**
     * Check if there's a valid fix
     */
    public boolean hasValidFix() {
        // Any code above 0 counts as a fix, not only 1.
        return fixQuality > 0;
    }
    
    /**
     * Builder class to construct GpggaFrame objects.
     * This allows creating the immutable GpggaFrame with all its final fields.
     */
    private static class Builder {
        private String rawSentence;
        private String utcTime;
        private double latitude;
        private char latitudeDirection;
        private double longitude;
        private char longitudeDirection;
        private int fixQuality;
        private int numberOfSatellites;
        private double horizontalDilution;
        private double altitude;
        private double geoidalSeparation;
        private String checksum;
        
        /**
         * Builds a GpggaFrame instance with the values set in this builder.
         */
        private GpggaFrame build() {
            return new GpggaFrame(this);
        }
    }
    
    @Override
    public String toString() {
        // The raw sentence and checksum are left out of this text.
        return "GpggaFrame{" +
                "utcTime='" + utcTime + '\'' +
                ", latitude=" + latitude +
                ", latitudeDirection=" + latitudeDirection +
                ", longitude=" + longitude +
                ", longitudeDirection=" + longitudeDirection +
                ", fixQuality=" + fixQuality +
                ", numberOfSatellites=" + numberOfSatellites +
                ", horizontalDilution=" + horizontalDilution +
                ", altitude=" + altitude +
                ", geoidalSeparation=" + geoidalSeparation +
                '}';
    }
}
