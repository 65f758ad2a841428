package matrix.server;

import matrix.sip.server.ServerQNC;

/**
 * Starts the matrix server's QNC module.
 */
public class MatrixD {

    public static void main(String[] args) {
        new ServerQNC(new MatrixD());
    }
}
