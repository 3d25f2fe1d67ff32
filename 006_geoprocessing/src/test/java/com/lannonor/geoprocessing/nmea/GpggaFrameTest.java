/*
 * Checks GpggaFrame.parse: positions in NMEA ddmm.mmmm form become decimal degrees rounded to five
 * places, negative for S and W. The other fields become typed values, and malformed input raises
 * IllegalArgumentException.
 */
package com.lannonor.geoprocessing.nmea;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class GpggaFrameTest {

    @Test
    void parsesASentenceIntoSignedDecimalDegreesAndItsFields() {
        // 4807.0380 is 48 + 7.038 / 60 = 48.1173; 01131.0000 is 11 + 31 / 60 = 11.516666…,
        // expected as 11.51667.
        GpggaFrame north = GpggaFrame.parse("$GPGGA,123519.00,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        assertThat(north.getUtcTime()).isEqualTo("123519.00");
        assertThat(north.getLatitude()).isEqualTo(48.11730);
        assertThat(north.getLongitude()).isEqualTo(11.51667);
        assertThat(north.getFixQuality()).isEqualTo(1);
        assertThat(north.hasValidFix()).isTrue();
        assertThat(north.getNumberOfSatellites()).isEqualTo(8);
        assertThat(north.getHorizontalDilution()).isEqualTo(0.9);
        assertThat(north.getAltitude()).isEqualTo(545.4);
        assertThat(north.getGeoidalSeparation()).isEqualTo(46.9);
        assertThat(north.getChecksum()).isEqualTo("47");

        // 3327.5000 S is 33 + 27.5 / 60 = 33.458333…, giving -33.45833; 07015.0000 W gives -70.25.
        GpggaFrame south = GpggaFrame.parse("$GPGGA,123519.00,3327.5000,S,07015.0000,W,2,05,1.2,10.0,M,0.0,M,,*4A");
        assertThat(south.getLatitude()).isEqualTo(-33.45833);
        assertThat(south.getLongitude()).isEqualTo(-70.25);
    }

    @Test
    void emptyFieldsStayUnsetAndMeanNoFix() {
        // Empty fields leave the time null and the numbers at zero, and fix quality 0 means no
        // valid fix.
        GpggaFrame frame = GpggaFrame.parse("$GPGGA,,,,,,0,,,,,,,,*66");
        assertThat(frame.getUtcTime()).isNull();
        assertThat(frame.getLatitude()).isZero();
        assertThat(frame.getHorizontalDilution()).isZero();
        assertThat(frame.hasValidFix()).isFalse();
    }

    @Test
    void otherSentencesMissingFieldsAndBadNumbersAreRejected() {
        assertThatThrownBy(() -> GpggaFrame.parse("$GPRMC,123519.00,A,4807.0380,N,01131.0000,E,0.0,0.0,121226,,,A*6B"))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> GpggaFrame.parse(null)).isInstanceOf(IllegalArgumentException.class);
        // This sentence is cut after the satellite count, so fields are missing and the message
        // starts with "Incomplete"; a letter in the fix quality field gives "Error parsing".
        assertThatThrownBy(() -> GpggaFrame.parse("$GPGGA,123519.00,4807.0380,N,01131.0000,E,1,08*47"))
                .isInstanceOf(IllegalArgumentException.class).hasMessageStartingWith("Incomplete");
        assertThatThrownBy(() -> GpggaFrame.parse("$GPGGA,123519.00,4807.0380,N,01131.0000,E,x,08,0.9,545.4,M,46.9,M,,*47"))
                .isInstanceOf(IllegalArgumentException.class).hasMessageStartingWith("Error parsing");
    }
}
