/*
 * Checks FFT.fft against a direct O(n²) DFT on one 16-point complex input of mixed sines and
 * integer steps. Both use the same e^(-2πikt/n) sign, so bit-reversal order and twiddle signs must
 * agree within 1e-9.
 */
package jp.eldeza.apli.soundviewer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FFTTest {

  @Test
  public void fftMatchesDirectDft() {
    int n = 16;
    double[] re = new double[n];
    double[] im = new double[n];
    for (int t = 0; t < n; t++) {
      re[t] = Math.sin(t * 1.3) + t % 3;
      im[t] = Math.cos(t * 0.7) - t % 5;
    }
    double[] dftRe = new double[n];
    double[] dftIm = new double[n];
    for (int k = 0; k < n; k++) {
      for (int t = 0; t < n; t++) {
        double angle = -2 * Math.PI * k * t / n;
        dftRe[k] += re[t] * Math.cos(angle) - im[t] * Math.sin(angle);
        dftIm[k] += re[t] * Math.sin(angle) + im[t] * Math.cos(angle);
      }
    }

    new FFT(n).fft(re, im);
    for (int k = 0; k < n; k++) {
      assertEquals(dftRe[k], re[k], 1e-9);
      assertEquals(dftIm[k], im[k], 1e-9);
    }
  }
}
