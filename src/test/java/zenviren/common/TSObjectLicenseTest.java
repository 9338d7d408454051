/*
 * Checks TSObject's database id and license handling. A fresh database gets an id that later reads
 * return unchanged, and a database without a license grants nothing. A license zip from
 * TestSupport.licenseZip installs without a connection, but it can be read only by an object whose
 * DBUID matches the id its parts were encrypted with.
 */
package zenviren.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TSObjectLicenseTest {

    @TempDir
    File dir;

    @Test
    void theDatabaseIdIsMadeOnceAndReadBackAfterwards() throws Exception {
        TestSupport.freshDatabase("tsl_ddbuid");
        String id = TestSupport.tso("tsl_ddbuid").getDDBUID();
        // The id has 36 characters, and a second TSObject on the same database must read the same
        // one back.
        assertEquals(36, id.length());
        assertEquals(id, TestSupport.tso("tsl_ddbuid").getDDBUID());
    }

    @Test
    void withNoLicenseNothingIsGrantedOrActive() throws Exception {
        TestSupport.freshDatabase("tsl_nolicense");
        TSObject tso = TestSupport.tso("tsl_nolicense");
        // The id is fetched first so that it exists before the license queries run.
        tso.getDDBUID();
        assertEquals("No License Installed!", tso.getInstalledLicenseAttribute("ValidTill"));
        assertFalse(tso.isFeatureEnabled("Feature1"));
        assertEquals("No License is installed", tso.getInstalledLicenseDetails());
        assertFalse(tso.isActiveToday());
        assertFalse(tso.isLicenseValid());
    }

    @Test
    void withoutAConnectionTheLicenseIsKeptInMemory() throws Exception {
        // Each entry is order, name, description and value, all encrypted with the plain id
        // memory-db-id as key.
        File zip = TestSupport.licenseZip(new File(dir, "memory.tsl"), "memory-db-id",
                new String[]{"1", "Company", "Licensed To", "Test Co"},
                new String[]{"2", "ValidTill", "Valid Till", "2000-01-01"});
        TSObject tso = new TSObject(1);
        tso.setAppName(TestSupport.APP);
        // The DBUID is set as the id encrypted with an empty key, unlike the license parts.
        tso.setDBUID(TSObject.encrypt("memory-db-id", ""));
        assertTrue(tso.InstallLicense(zip.getPath()));
        LicenseKey[] keys = tso.getLicenseKeys();
        assertEquals(2, keys.length);
        // The stored keys stay encrypted and need the plain id to be read.
        assertEquals("ValidTill", TSObject.decrypt(keys[1].getB(), "memory-db-id"));
        assertEquals("2000-01-01", TSObject.decrypt(keys[1].getD(), "memory-db-id"));
        // Each line is the description, two tabs and the value, in attribute order.
        assertEquals("Licensed To\t\tTest Co\nValid Till\t\t2000-01-01\n", tso.getInstalledLicenseDetails());

        TSObject other = new TSObject(1);
        other.setDBUID(TSObject.encrypt("some-other-id", ""));
        // Installing with another id still succeeds, but the details cannot be decrypted.
        assertTrue(other.InstallLicense(zip.getPath()));
        assertEquals("Error Reading License Details.", other.getInstalledLicenseDetails());
    }
}
