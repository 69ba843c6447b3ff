/**
 * Colour conversion for the colour-cycling effects (BallPlayer's trail ring, and the hue status line
 * that GameCanvas.drawHueStatus draws: the average FPS and the status text; the plain FPS line of
 * drawDebugInfo is black).
 */
public final class ColorUtil
{
	/**
	 * Converts {hue, saturation, lightness}, each on a 0..65535 scale, to {r, g, b} in 0..255,
	 * written into rgbOut[0..2]. Hue 0 is red, 21845 green, 43690 blue. The callers start from
	 * {0, 65535, 32768}: full saturation at half lightness gives the pure, bright hue; lower
	 * saturation fades toward grey.
	 */
	public static void hueToRgb(int[] hsl, int[] rgbOut)
	{
		int h = hsl[0] & 0xFFFF;
		int s = clamp(hsl[1]);
		int l = clamp(hsl[2]);
		// q, p on 0..65535
		int q = l < 32768 ? (int)((long)l * (65536 + s) >> 16) : l + s - (int)((long)l * s >> 16);
		if(q > 65535)
			q = 65535;
		int p = 2 * l - q;
		if(p < 0)
			p = 0;
		// Red's hue is a third of the circle ahead and blue's a third behind. The >> 8 maps
		// 0..65535 onto 0..255.
		rgbOut[0] = channel(p, q, h + 21845) >> 8;
		rgbOut[1] = channel(p, q, h) >> 8;
		rgbOut[2] = channel(p, q, h - 21845) >> 8;
	}

	private static int channel(int p, int q, int t)
	{
		if(t < 0)
			t += 65536;
		if(t >= 65536)
			t -= 65536;
		// t in sixths of the circle: 10923 = 65536 / 6
		if(t < 10923)
			return p + (int)((long)(q - p) * t * 6 >> 16);
		if(t < 32768)
			return q;
		if(t < 43691)
			return p + (int)((long)(q - p) * (43691 - t) * 6 >> 16);
		return p;
	}

	private static int clamp(int v)
	{
		return v < 0 ? 0 : (v > 65535 ? 65535 : v);
	}
}
