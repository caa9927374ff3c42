// Stand-in for the licence component, which can't be had: it always refuses, so no licence is given.
package Components;

public class LicenceManager
{
    public static ILicenceInformation GetLicence() {
        return null;
    }
}
