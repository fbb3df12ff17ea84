/*
 * Stand-in written for this project: replaces the outside library's MersenneTwister. It is
 * commons-math3's Mersenne Twister generator (setSeed, nextDouble, nextInt are inherited).
 */
package com.pb.common.math;

public class MersenneTwister extends org.apache.commons.math3.random.MersenneTwister {

    private static final long serialVersionUID = 1L;

    public MersenneTwister() {
        super();
    }

    public MersenneTwister(long seed) {
        super(seed);
    }
}
