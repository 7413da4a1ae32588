/*
 * Defines four classes that extend fm and override the same pair of methods: a() starts from
 * super.a() and adds one fg.b term per set field, while a(fg) passes each set field with its
 * number to output.a and then calls super.a(output). A field counts as unset when it is null,
 * except for the array K, whose null elements are skipped one by one. The outer a_2 holds longs,
 * strings, an int and a boolean, plus a b_2 under 38, a c under 201 and repeated a_2.a_3 entries
 * under 43. Adding a field means adding the same null test and number to both methods.
 */
package com.google.ads.a.a;

import com.google.android.gms.internal.fg;
import com.google.android.gms.internal.fl;
import com.google.android.gms.internal.fm;

import java.io.IOException;

public interface b {
	
	public final static class a_2 extends fm {

		/**
		 * Every scalar field starts as null and both methods skip it while null, so once set even
		 * 0 or an empty string is counted and written.
		 */
		public String a = null;
		public String b_4 = null;
		public Long c = null;
		public Long d = null;
		public Long e = null;
		public Long f = null;
		public Long g = null;
		public Long h = null;
		public Long i = null;
		public Long j = null;
		public Long k = null;
		public Long l = null;
		public String m = null;
		public Long n = null;
		public Long o = null;
		public Long p = null;
		public Long q = null;
		public Long r = null;
		public Long s = null;
		public Long t = null;
		public Long u = null;
		public Long v = null;
		public String w = null;
		public String x = null;
		public Long y = null;
		public Long z = null;
		public Long A = null;
		public String B = null;
		public Long C = null;
		public Long D = null;
		public Long E = null;
		public b_2 F = null;
		public Long G = null;
		public Long H = null;
		public Long I = null;
		public Long J = null;
		/**
		 * K starts as the shared zero-length array from a_3.b_() rather than null, though both
		 * methods also accept null and then add nothing for it.
		 */
		public a_3[] K = a_3.b_();
		public Long L = null;
		public String M = null;
		public Integer N = null;
		public Boolean O = null;
		public String P = null;
		public Long Q = null;
		public c R = null;

		public a_2() {
			S = -1;
		}

		/**
		 * The result is super.a() plus one term per non-null field, using the same tests, numbers
		 * and order as a(fg) below; with only c and F set, for example, it is super.a() + fg.b(3,
		 * c) + fg.b(38, F).
		 */
		@Override
		protected final int a() {
			int size = super.a();
			if (a != null) {
				size += fg.b(1, a);
			}
			if (b_4 != null) {
				size += fg.b(2, b_4);
			}
			if (c != null) {
				size += fg.b(3, c.longValue());
			}
			if (d != null) {
				size += fg.b(4, d.longValue());
			}
			if (e != null) {
				size += fg.b(5, e.longValue());
			}
			if (f != null) {
				size += fg.b(6, f.longValue());
			}
			if (g != null) {
				size += fg.b(7, g.longValue());
			}
			if (h != null) {
				size += fg.b(8, h.longValue());
			}
			if (this.i != null) {
				size += fg.b(9, this.i.longValue());
			}
			if (j != null) {
				size += fg.b(10, j.longValue());
			}
			if (k != null) {
				size += fg.b(11, k.longValue());
			}
			if (l != null) {
				size += fg.b(12, l.longValue());
			}
			if (m != null) {
				size += fg.b(13, m);
			}
			if (n != null) {
				size += fg.b(14, n.longValue());
			}
			if (o != null) {
				size += fg.b(15, o.longValue());
			}
			if (p != null) {
				size += fg.b(16, p.longValue());
			}
			if (q != null) {
				size += fg.b(17, q.longValue());
			}
			if (r != null) {
				size += fg.b(18, r.longValue());
			}
			if (s != null) {
				size += fg.b(19, s.longValue());
			}
			if (t != null) {
				size += fg.b(20, t.longValue());
			}
			// Numbers do not follow the letters: L takes 21, M 24, Q 25, N 26, w 27, O 28, x 29
			// and P 30, and the blocks are ordered by number, rising from 1 to 43 and then 201.
			if (L != null) {
				size += fg.b(21, L.longValue());
			}
			if (u != null) {
				size += fg.b(22, u.longValue());
			}
			if (v != null) {
				size += fg.b(23, v.longValue());
			}
			if (M != null) {
				size += fg.b(24, M);
			}
			if (Q != null) {
				size += fg.b(25, Q.longValue());
			}
			if (N != null) {
				size += fg.b(26, N.intValue());
			}
			if (w != null) {
				size += fg.b(27, w);
			}
			if (O != null) {
				// a boolean's encoded size depends only on its tag
				O.booleanValue();
				size += fg.a(28);
			}
			if (x != null) {
				size += fg.b(29, x);
			}
			if (P != null) {
				size += fg.b(30, P);
			}
			if (y != null) {
				size += fg.b(31, y.longValue());
			}
			if (z != null) {
				size += fg.b(32, z.longValue());
			}
			if (A != null) {
				size += fg.b(33, A.longValue());
			}
			if (B != null) {
				size += fg.b(34, B);
			}
			if (C != null) {
				size += fg.b(35, C.longValue());
			}
			if (D != null) {
				size += fg.b(36, D.longValue());
			}
			if (E != null) {
				size += fg.b(37, E.longValue());
			}
			if (F != null) {
				size += fg.b(38, F);
			}
			if (G != null) {
				size += fg.b(39, G.longValue());
			}
			if (H != null) {
				size += fg.b(40, H.longValue());
			}
			if (I != null) {
				size += fg.b(41, I.longValue());
			}
			if (J != null) {
				size += fg.b(42, J.longValue());
			}
			// Each non-null element adds its own number-43 term, so three elements with one null
			// among them add two terms.
			if (K != null && K.length > 0) {
				for (int i = 0; i < K.length; i++) {
					a_3 element = K[i];
					if (element != null) {
						size += fg.b(43, element);
					}
				}
			}
			// R is the only number above 43 and comes last in both methods.
			if (R != null) {
				size += fg.b(201, R);
			}
			return size;
		}

		/**
		 * Writes the set fields in rising number order, the same order in which a() adds their
		 * terms.
		 */
		@Override
		public final void a(fg output)
				throws IOException {
			if (a != null) {
				output.a(1, a);
			}
			if (b_4 != null) {
				output.a(2, b_4);
			}
			if (c != null) {
				output.a(3, c.longValue());
			}
			if (d != null) {
				output.a(4, d.longValue());
			}
			if (e != null) {
				output.a(5, e.longValue());
			}
			if (f != null) {
				output.a(6, f.longValue());
			}
			if (g != null) {
				output.a(7, g.longValue());
			}
			if (h != null) {
				output.a(8, h.longValue());
			}
			if (this.i != null) {
				output.a(9, this.i.longValue());
			}
			if (j != null) {
				output.a(10, j.longValue());
			}
			if (k != null) {
				output.a(11, k.longValue());
			}
			if (l != null) {
				output.a(12, l.longValue());
			}
			if (m != null) {
				output.a(13, m);
			}
			if (n != null) {
				output.a(14, n.longValue());
			}
			if (o != null) {
				output.a(15, o.longValue());
			}
			if (p != null) {
				output.a(16, p.longValue());
			}
			if (q != null) {
				output.a(17, q.longValue());
			}
			if (r != null) {
				output.a(18, r.longValue());
			}
			if (s != null) {
				output.a(19, s.longValue());
			}
			if (t != null) {
				output.a(20, t.longValue());
			}
			if (L != null) {
				output.a(21, L.longValue());
			}
			if (u != null) {
				output.a(22, u.longValue());
			}
			if (v != null) {
				output.a(23, v.longValue());
			}
			if (M != null) {
				output.a(24, M);
			}
			if (Q != null) {
				output.a(25, Q.longValue());
			}
			if (N != null) {
				output.a(26, N.intValue());
			}
			if (w != null) {
				output.a(27, w);
			}
			if (O != null) {
				output.a(28, O.booleanValue());
			}
			if (x != null) {
				output.a(29, x);
			}
			if (P != null) {
				output.a(30, P);
			}
			if (y != null) {
				output.a(31, y.longValue());
			}
			if (z != null) {
				output.a(32, z.longValue());
			}
			if (A != null) {
				output.a(33, A.longValue());
			}
			if (B != null) {
				output.a(34, B);
			}
			if (C != null) {
				output.a(35, C.longValue());
			}
			if (D != null) {
				output.a(36, D.longValue());
			}
			if (E != null) {
				output.a(37, E.longValue());
			}
			if (F != null) {
				output.a(38, F);
			}
			if (G != null) {
				output.a(39, G.longValue());
			}
			if (H != null) {
				output.a(40, H.longValue());
			}
			if (I != null) {
				output.a(41, I.longValue());
			}
			if (J != null) {
				output.a(42, J.longValue());
			}
			// One entry per non-null element, kept in array order, all under number 43.
			if (K != null && K.length > 0) {
				for (int i = 0; i < K.length; i++) {
					a_3 element = K[i];
					if (element != null) {
						output.a(43, element);
					}
				}
			}
			if (R != null) {
				output.a(201, R);
			}
			// The superclass write comes after every numbered field, so its output follows field
			// 201.
			super.a(output);
		}
		
		/**
		 * Holds two optional longs under numbers 1 and 2; b_() hands out the one shared empty
		 * array used as K's default.
		 */
		public static final class a_3 extends fm {
			/**
			 * Volatile, so a thread that reads c as non-null also sees the finished array.
			 */
			private static volatile a_3[] c;
			public Long a = null;
			public Long b = null;

			// shared empty array, created lazily under the library's lock
			public static a_3[] b_() {
				// The outer check skips the lock once c is set; the inner one, run while holding
				// fl.a, stops a thread that waited on the lock from replacing the array another
				// thread already made.
				if (c == null) {
					synchronized (fl.a) {
						if (c == null) {
							c = new a_3[0];
						}
					}
				}
				return c;
			}

			public a_3() {
				S = -1;
			}

			@Override
			protected final int a() {
				int size = super.a();
				if (a != null) {
					size += fg.b(1, a.longValue());
				}
				if (b != null) {
					size += fg.b(2, b.longValue());
				}
				return size;
			}

			@Override
			public final void a(fg output)
					throws IOException {
				if (a != null) {
					output.a(1, a.longValue());
				}
				if (b != null) {
					output.a(2, b.longValue());
				}
				super.a(output);
			}
		}
	}
	
	/**
	 * Holds a long, two ints and a boolean under numbers 1 to 4.
	 */
	public final static class b_2 extends fm {

		public Long a;
		public Integer b;
		public Boolean c;
		public Integer d;

		public b_2() {
		}

		@Override
		protected final int a() {
			int size = super.a();
			if (a != null) {
				size += fg.b(1, a.longValue());
			}
			if (b != null) {
				size += fg.b(2, b.intValue());
			}
			if (c != null) {
				// The unboxed value is discarded, so true and false give the same fg.a(3) term.
				c.booleanValue();
				size += fg.a(3);
			}
			if (d != null) {
				size += fg.b(4, d.intValue());
			}
			return size;
		}

		@Override
		public final void a(fg output)
				throws IOException {
			if (a != null) {
				output.a(1, a.longValue());
			}
			if (b != null) {
				output.a(2, b.intValue());
			}
			if (c != null) {
				output.a(3, c.booleanValue());
			}
			if (d != null) {
				output.a(4, d.intValue());
			}
			super.a(output);
		}
	}

	
	/**
	 * Number 2 is not used: a goes under 1, b under 3 and the byte array c under 4, in both
	 * methods.
	 */
	public final static class c extends fm {

		public Long a;
		public String b;
		public byte[] c;

		public c() {
		}

		@Override
		protected final int a() {
			int size = super.a();
			if (a != null) {
				size += fg.b(1, a.longValue());
			}
			if (b != null) {
				size += fg.b(3, b);
			}
			// Only null is skipped, so an empty byte array is still counted and written.
			if (c != null) {
				size += fg.b(4, c);
			}
			return size;
		}

		@Override
		public final void a(fg output)
				throws IOException {
			if (a != null) {
				output.a(1, a.longValue());
			}
			if (b != null) {
				output.a(3, b);
			}
			if (c != null) {
				output.a(4, c);
			}
			super.a(output);
		}
	}
}
