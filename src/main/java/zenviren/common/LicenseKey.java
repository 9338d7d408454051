package zenviren.common;

public class LicenseKey {

    /**
     * All four fields start as empty strings, so a getter returns null only after a setter was
     * given null.
     */
    private String A = "";
    
    /**
     * @return the A
     */
    public String getA() {
        return A;
    }

    /**
     * @param A the A to set
     */
    public void setA(String A) {
        this.A = A;
    }

    private String B = "";

    /**
     * @return the B
     */
    public String getB() {
        return B;
    }

    /**
     * @param B the B to set
     */
    public void setB(String B) {
        this.B = B;
    }

    private String C = "";

    /**
     * @return the C
     */
    public String getC() {
        return C;
    }

    /**
     * @param C the C to set
     */
    public void setC(String C) {
        this.C = C;
    }
    private String D = "";

    /**
     * @return the D
     */
    public String getD() {
        return D;
    }

    /**
     * @param D the D to set
     */
    public void setD(String D) {
        this.D = D;
    }
}
