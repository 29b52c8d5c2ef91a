/*
 * Computes an in-place, unscaled forward DFT of n complex points, where n is a power of two. The
 * constructor fills half-length cosine and sine tables for e^(-2πik/n). fft first reorders both
 * arrays into bit-reversed index order, then merges butterflies of length 2, 4, …, n, reading its
 * twiddles from those tables. One instance serves any number of calls on arrays of length n.
 */
package jp.eldeza.apli.soundviewer;

/**
 * 基数2のCooley-Tukey法による高速フーリエ変換
 */
public class FFT {

  private int n; // データ点数（2のべき乗）
  private double[] cos; // 回転因子の実部
  private double[] sin; // 回転因子の虚部

  /**
   * FFTのコンストラクタ
   *
   * @param n データ点数（2のべき乗）
   */
  public FFT(int n) {
    this.n = n;

    // 回転因子 e^(-2πik/n) の表を用意
    cos = new double[n / 2];
    sin = new double[n / 2];
    for (int k = 0; k < n / 2; k++) {
      cos[k] = Math.cos(-2 * Math.PI * k / n);
      sin[k] = Math.sin(-2 * Math.PI * k / n);
    }
  }

  /**
   * 順方向の離散フーリエ変換（スケーリングなし）。結果で配列を置き換える
   *
   * @param re 実部
   * @param im 虚部
   */
  public void fft(double[] re, double[] im) {

    // ビット反転の順に並べ替える
    for (int i = 1, j = 0; i < n; i++) {
      // Adds one to j counting from the top bit down: trailing ones are cleared, then the first
      // zero is set, so for n=8 j runs 4,2,6,1,5,3,7.
      int bit = n >> 1;
      for (; (j & bit) != 0; bit >>= 1) {
        j ^= bit;
      }
      j |= bit;
      // Swapping only when i < j exchanges each pair once; a second swap would undo it.
      if (i < j) {
        double t = re[i];
        re[i] = re[j];
        re[j] = t;
        t = im[i];
        im[i] = im[j];
        im[j] = t;
      }
    }

    // バタフライ演算（長さ2から倍々に結合）
    for (int len = 2; len <= n; len <<= 1) {
      // A stage of length len uses every step-th table entry, so for n=16 and len=4 the twiddles
      // are indices 0 and 4.
      int step = n / len;
      for (int i = 0; i < n; i += len) {
        for (int k = 0; k < len / 2; k++) {
          int a = i + k;
          int b = a + len / 2;
          double tr = re[b] * cos[k * step] - im[b] * sin[k * step];
          double ti = re[b] * sin[k * step] + im[b] * cos[k * step];
          re[b] = re[a] - tr;
          im[b] = im[a] - ti;
          re[a] += tr;
          im[a] += ti;
        }
      }
    }
  }
}
