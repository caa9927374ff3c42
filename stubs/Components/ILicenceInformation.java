// Stand-in for the licence component, which can't be had: the connection data that a licence carries.
package Components;

public interface ILicenceInformation
{
    String getUrl();
    String getDriver();
    String getUsuario();
    String getClave();
}
