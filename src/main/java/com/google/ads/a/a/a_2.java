/*
 * Holds one string that a() counts and a(fg) writes under number 1 only when it is not equal to
 * "", each joining the superclass's result or write.
 */
package com.google.ads.a.a;

import com.google.android.gms.internal.fg;
import com.google.android.gms.internal.fm;

import java.io.IOException;

public interface a_2 {
	
	public final static class a_3 extends fm {

		public String a = "";

		public a_3() {
			S = -1;
		}

		@Override
		protected final int a() {
			int size = super.a();
			if (!a.equals("")) {
				size += fg.b(1, a);
			}
			return size;
		}

		@Override
		public final void a(fg output) throws IOException {
			if (!a.equals("")) {
				output.a(1, a);
			}
			super.a(output);
		}
	}
}
