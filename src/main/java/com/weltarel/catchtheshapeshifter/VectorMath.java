/*
 * Static float helpers for 3-vectors and 4x4 matrices stored column-major in 16-element arrays, as
 * OpenGL ES expects: translation sits in elements 12–14. Vector helpers either read points at an
 * offset inside a flat coordinate list or write results into a caller-supplied array, so nothing
 * is allocated per call. Matrix helpers build rotations, apply rotations and scales by
 * right-multiplication, multiply and invert matrices, and transform points and directions. Angles
 * are given in degrees and converted through degToRad.
 */
package com.weltarel.catchtheshapeshifter;

/**
 * This maintains ideas about vectors and matrix multiplication and linear modeling mathematics
 * in general.
 *
 * All of these functions are really helpful for realtime math and for computer graphics with
 * GPUs.  When rewriting code to use this class, the same results should be achieved if the exact
 * same operations are done.
 */
@SuppressWarnings("SameParameterValue")
public class VectorMath {
    /**
     * 180/π, the factor radToDeg uses to convert radians to degrees.
     */
    public static float degreesPerRadian = 180f / (float)Math.PI;
    /**
     * The fraction is not clamped, so values outside 0..1 extrapolate. Example: v1=(0,0,0),
     * v2=(10,20,0) and 0.25 give (2.5,5,0). The differences are taken before writing, so v3 may be
     * the same array as v1.
     */
    public static void lerpVector3(float[] v1xyz, float[] v2xyz, float[] v3xyz, float percentOfV2) {
        float v3j = v2xyz[0] - v1xyz[0];
        float v3l = v2xyz[1] - v1xyz[1];
        float v3m = v2xyz[2] - v1xyz[2];
        v3xyz[0] = v1xyz[0] + v3j * percentOfV2;
        v3xyz[1] = v1xyz[1] + v3l * percentOfV2;
        v3xyz[2] = v1xyz[2] + v3m * percentOfV2;
    }
    /**
     * Moves from v1 toward v2 by at most maxlength and returns the unused length. Example:
     * v1=(0,0,0), v2=(3,4,0), distance 5. With maxlength 10, v3=(3,4,0) and 5 is returned. With
     * maxlength 2, the scale is 0.4, v3=(1.2,1.6,0) and 0 is returned.
     */
    public static float moveTowardLimited(float[] v1xyz, float[] v2xyz, float maxlength,
                                          float[] v3xyz) {
        float v1j = v1xyz[0];
        float v1k = v1xyz[1];
        float v1l = v1xyz[2];
        float offj = v2xyz[0] - v1j;
        float offk = v2xyz[1] - v1k;
        float offl = v2xyz[2] - v1l;
        float totaleDisplacement = (float)Math.sqrt(offj*offj + offk*offk + offl*offl);
        float returnval = maxlength - totaleDisplacement;
        if (returnval < 0f) {
            float percentNotMaxed = maxlength/totaleDisplacement;
            v3xyz[0] = v1j + offj*percentNotMaxed;
            v3xyz[1] = v1k + offk*percentNotMaxed;
            v3xyz[2] = v1l + offl*percentNotMaxed;
            returnval = 0f;
        } else {
            copyVector3(v2xyz, v3xyz);
        }
        return returnval;
    }
    /**
     * Skips the square root. Comparing squared values gives the same ordering as comparing true
     * distances.
     */
    public static float squaredDistance(float[] fromv3, float[] tov3) {
        float offj = tov3[0] - fromv3[0];
        float offk = tov3[1] - fromv3[1];
        float offl = tov3[2] - fromv3[2];
        return offj*offj + offk*offk + offl*offl;
    }
    public static float squaredDistanceAt(float[] fromv3, float[] toxyz, int index) {
        //toxyz may hold a list of points; the point starts at index
        float offj = toxyz[index] - fromv3[0];
        float offk = toxyz[index+1] - fromv3[1];
        float offl = toxyz[index+2] - fromv3[2];
        return offk*offk + offj*offj + offl*offl;
    }
    /**
     * Projects testv3 onto the segment from v1 to v2 and writes the nearest point into closestv3.
     * It returns true when that point is clamped to an endpoint or the segment has zero length.
     * Example: v1=(0,0,0), v2=(10,0,0), test=(4,3,0) gives t=40/100=0.4, so closest=(4,0,0) and
     * false. A test point at x=-2 gives t<0, so closest=v1 and true.
     */
    public static boolean closestPointOnSegment(float[] v1xyz, int index1, float[] v2xyz, int index2,
                               float[] testv3, float[] closestv3) {

        boolean endpointTooClose = false;

        float v1j = v1xyz[index1];
        float v1k = v1xyz[index1+1];
        float v1l = v1xyz[index1+2];
        float offj = v2xyz[index2] - v1j;
        float offk = v2xyz[index2+1] - v1k;
        float offl = v2xyz[index2+2] - v1l;
        //not quite x,y,z, but along the partition line made by the vector
        float segmentLengthSq = offj*offj + offk*offk + offl*offl;
        if (segmentLengthSq == 0.0f)
        {
            closestv3[0] = v1j;
            closestv3[1] = v1k;
            closestv3[2] = v1l;
            endpointTooClose = true;
        } else {
            // t is the dot product of (test−v1) with the segment, divided by the segment length
            // squared. 0 maps to v1 and 1 maps to v2.
            float partition = ((testv3[0] - v1j) * offj +
                    (testv3[1] - v1k) * offk +
                    (testv3[2] - v1l) * offl) / segmentLengthSq;

            if (partition < 0.0f)
            {   //'closest' is really beyond it
                closestv3[0] = v1j;
                closestv3[1] = v1k;
                closestv3[2] = v1l;
                endpointTooClose = true;
            } else if (partition > 1.0f)
            {
                closestv3[0] = v2xyz[index2];
                closestv3[1] = v2xyz[index2+1];
                closestv3[2] = v2xyz[index2+2];
                endpointTooClose = true;
            } else
            {
                //return index1 + j*percentPartition.  k and l = partition too.
                closestv3[0] = v1j + offj * partition;
                closestv3[1] = v1k + partition * offk;
                closestv3[2] = v1l + partition * offl;
            }
        }
        return endpointTooClose;
    }
    /**
     * Computes a blend factor a from how far yAt lies between fromv6[4] and destAt3[2], then moves
     * the first four outputs by that factor. When the two values are equal, a stays 0 and those
     * outputs copy fromv6. Both outputs 4 and 5 are set to yAt.
     */
    public static void intersectAtY(float[] fromv6, float[] destAt3, float yAt, float[] toAndAddv6){
        float div = (destAt3[2] - fromv6[4]);
        float a = 0f;

        if (div != 0.0f) {
            a = (yAt - fromv6[4])/ div;
        }
        toAndAddv6[0] = fromv6[0] + a*(destAt3[0] - fromv6[0]);
        toAndAddv6[1] = fromv6[1] + a*(destAt3[0] - fromv6[1]);
        toAndAddv6[2] = fromv6[2] + a*(destAt3[1] - fromv6[2]);
        toAndAddv6[3] = fromv6[3] + a*(destAt3[1] - fromv6[3]);
        toAndAddv6[4] = yAt;
        toAndAddv6[5] = yAt;
    }

    /**
     * 0.01745329 is π/180. The multiplication is done in float and then widened to double.
     */
    public static double degToRad(float input) {
        return 0.01745329f * input;
    }
    /**
     * A NaN input fails both comparisons and is returned unchanged.
     */
    public static float clampFloat(float input, float min, float max) {
        if (input < min) {
            input = min;
        } else if (input > max) {
            input = max;
        }
        return input;
    }
    /**
     * Returns a value in 0..max−1 for positive max, because truncation toward zero never reaches
     * max.
     */
    public static int randomInt(int max) {
        return (int)(Math.random()*max);
    }
    public static float radToDeg(double rad) {
        // The cast applies to rad, so the multiplication is done in float precision.
        return (float)rad*degreesPerRadian;
    }
    public static int clampInt(int input, int min, int max) {
        if (input < min) {
            input = min;
        } else if (input > max) {
            input = max;
        }
        return input;
    }
    public static void setVector3At(float x, float y, float z, float[] xyzcoords, int offset){
        //offset may be a list of vector coordinates... start at element where x is
        //and will overwrite the next two elements, for y and z.
        xyzcoords[offset] = x;
        xyzcoords[offset+1] = y;
        xyzcoords[offset+2] = z;
    }
    public static float randomFloat(float max) {
        return (float) (Math.random() * max);
    }

    /**
     * Column-major identity: ones at 0, 5, 10 and 15.
     */
    static void setIdentity(float rm[]) {
        rm[0] = 1f;
        rm[1] = 0f;
        rm[2] = 0f;
        rm[3] = 0f;
        rm[4] = 0f;
        rm[5] = 1f;
        rm[6] = 0f;
        rm[7] = 0f;
        rm[8] = 0f;
        rm[9] = 0f;
        rm[10] = 1f;
        rm[11] = 0f;
        rm[12] = 0f;
        rm[13] = 0f;
        rm[14] = 0f;
        rm[15] = 1f;
    }

    /**
     * Box layout is [minX, maxX, minY, maxY]. The circle is treated as its bounding square, so
     * corner regions report overlap, and touching edges count as overlap.
     */
    public static boolean circleOverlapsRect(float[] rectCollisionBox, float[] circleXY, float radius) {
        //Return true if the square around the circle overlaps the rectangle
        float circleTopY = circleXY[1]+radius;
        float circleBottomY = circleXY[1]-radius;
        boolean circleOverlapsVertically = !(circleTopY < rectCollisionBox[2] || circleBottomY > rectCollisionBox[3]);
        float rightX = circleXY[0] + radius;
        float leftX = circleXY[0] - radius;
        boolean circleOverlapsHorizontally = !(rightX < rectCollisionBox[0] || leftX > rectCollisionBox[1]);
        return circleOverlapsVertically && circleOverlapsHorizontally;
    }
    /**
     * The comparison is exact, so any float difference counts as a move. Only elements 0–2 of the
     * box are shifted.
     */
    public static boolean translateIfChanged(float[] xyzPositionAndFrameSize, float[] collisionBoxOrFrame, float[] previousGLPosition){
        //If the position moved since last time, the same offset is added to the collision box
        //and the previous position is updated. Returns true if it moved.
        boolean changed = false;
        float diffj = xyzPositionAndFrameSize[0] - previousGLPosition[0];
        float diffk = xyzPositionAndFrameSize[1] - previousGLPosition[1];
        float diffl = xyzPositionAndFrameSize[2] - previousGLPosition[2];
        if (diffj != 0f || diffk != 0f || diffl !=0f) {
            collisionBoxOrFrame[0] += diffj;
            collisionBoxOrFrame[1] += diffk;
            collisionBoxOrFrame[2] += diffl;
            copyVector3(xyzPositionAndFrameSize, previousGLPosition);
            changed = true;
        }
        return changed;
    }
    public static void copyVector3(float[] src, float[] dest){
        //Copy only x,y,and z and expect dest to be setup to receive x,y,z
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
    }
    /**
     * Applies the matrix to the point with w=1, so translation is included, and it does no
     * perspective divide. All three inputs are read before any write, which is what makes
     * overwriting in place correct.
     */
    public static void transformPointInPlace(float[] modelMatrix4f, float[] xyzCollisionBox, int index){
        //This will overwrite the 3 floats with numbers that have been transformed by the matrix
        float in0 = xyzCollisionBox[index];
        float in1 = xyzCollisionBox[index+1];
        float in2 = xyzCollisionBox[index+2];
        float out0 = modelMatrix4f[12] + modelMatrix4f[0]*in0 + modelMatrix4f[4]*in1 + modelMatrix4f[8]*in2;
        float out1 = modelMatrix4f[13] + modelMatrix4f[1]*in0 + modelMatrix4f[5]*in1 + modelMatrix4f[9]*in2;
        float out2 = modelMatrix4f[14] + in0*modelMatrix4f[2] + in1*modelMatrix4f[6] + modelMatrix4f[10]*in2;
        xyzCollisionBox[index] = out0;
        xyzCollisionBox[index+1] = out1;
        xyzCollisionBox[index+2] = out2;
    }
    /**
     * Same as transformPointInPlace but writes to another array. Because inputs are read first,
     * source and destination may overlap.
     */
    public static void transformPoint(float[] modelMatrix4f, float[] xyzsource, int sourceindex, float[] xyzdest, int destIndex){
        float in0 = xyzsource[sourceindex];
        float in1 = xyzsource[sourceindex+1];
        float in2 = xyzsource[sourceindex+2];
        float out0 = modelMatrix4f[12] + modelMatrix4f[0]*in0 + modelMatrix4f[4]*in1 + modelMatrix4f[8]*in2;
        float out1 = modelMatrix4f[13] + modelMatrix4f[1]*in0 + modelMatrix4f[5]*in1 + modelMatrix4f[9]*in2;
        float out2 = modelMatrix4f[14] + in0*modelMatrix4f[2] + in1*modelMatrix4f[6] + modelMatrix4f[10]*in2;
        xyzdest[destIndex] = out0;
        xyzdest[destIndex+1] = out1;
        xyzdest[destIndex+2] = out2;
    }
    /**
     * Builds a rotation about X, replacing the whole matrix. Zero degrees takes the identity
     * shortcut, which gives the same values the formula would.
     */
    public static void setRotationX(float[] rm4x4, float degrees){
        if (degrees == 0f){
            setIdentity(rm4x4);
        } else {
            double angleToRad = degToRad(degrees);
            float cosX = (float) Math.cos(angleToRad);
            float sinX = (float) Math.sin(angleToRad);
            rm4x4[0] = 1f;
            rm4x4[1] = 0f;
            rm4x4[2] = 0f;
            rm4x4[3] = 0f;

            rm4x4[4] = 0f;
            rm4x4[5] = cosX;
            // In column-major order, sin at 6 and −sin at 9 put +sin below the diagonal. This is a
            // counterclockwise rotation when looking down the +X axis.
            rm4x4[6] = sinX;
            rm4x4[7] = 0f;

            rm4x4[8] = 0f;
            rm4x4[9] = -sinX;
            rm4x4[10] = cosX;
            rm4x4[11] = 0f;

            rm4x4[12] = 0f;
            rm4x4[13] = 0f;
            rm4x4[14] = 0f;
            rm4x4[15] = 1f;
        }
    }
    /**
     * Builds a rotation about Z in the same way, with sin at 1 and −sin at 4.
     */
    public static void setRotationZ(float[] rm4x4, float degrees){
        if (degrees == 0f){
            setIdentity(rm4x4);
        } else {
            double angleToRad = degToRad(degrees);
            float cosZ = (float) Math.cos(angleToRad);
            float sinZ = (float) Math.sin(angleToRad);
            rm4x4[0] = cosZ;
            rm4x4[1] = sinZ;
            rm4x4[2] = 0f;
            rm4x4[3] = 0f;
            rm4x4[4] = -sinZ;
            rm4x4[5] = cosZ;
            rm4x4[6] = 0f;
            rm4x4[7] = 0f;

            rm4x4[8] = 0f;
            rm4x4[9] = 0f;
            rm4x4[10] = 1f;
            rm4x4[11] = 0f;

            rm4x4[12] = 0f;
            rm4x4[13] = 0f;
            rm4x4[14] = 0f;
            rm4x4[15] = 1f;
        }
    }
    /**
     * Right-multiplies by an X rotation: columns 1 and 2 become cos/sin blends of each other, so
     * the rotation acts in model space before the existing transform. Only rows 0–2 change, and
     * unlike rotateY and rotateZ, zero degrees returns early.
     */
    public static void rotateX(float[] rm, float degrees){
        if (degrees != 0f) {
            double angleToRad = degToRad(degrees);
            float m1, m2, m3;
            m1 = rm[4];
            m2 = rm[5];
            m3 = rm[6];
            float cosX = (float)Math.cos(angleToRad);
            float sinX = (float)Math.sin(angleToRad);

            float m1_ = rm[8];
            float m2_ = rm[9];
            float m3_ = rm[10];
            rm[4] = cosX*m1 + sinX*m1_;
            rm[5] = cosX*m2 + sinX*m2_;
            rm[6] = cosX*m3 + sinX*m3_;
            rm[8] = cosX*m1_ + (-1*sinX)*m1;
            rm[9] = (-1*sinX)*m2 + cosX*m2_;
            rm[10] = (-1*sinX)*m3 + cosX*m3_;
        }
    }
    /**
     * Right-multiplies by a Y rotation, mixing columns 0 and 2. Element 3 and element 11 are not
     * touched.
     */
    public static void rotateY(float[] rm, float degrees){
        //Apply rotation to the matrix, from right to left.
        double angleToRad = degToRad(degrees);
        //Calc the new values.
        float m1, m2, m3;
        m1 = rm[0];
        m2 = rm[1];
        m3 = rm[2];
        float cosY = (float)Math.cos(angleToRad);
        float sinY = (float)Math.sin(angleToRad);

        float m1_ = rm[8];
        float m2_ = rm[9];
        float m3_ = rm[10];
        rm[0] = cosY*m1 + (-1*sinY)*m1_;
        rm[1] = cosY*m2 + (-1*sinY)*m2_;
        rm[2] = cosY*m3 + (-1*sinY)*m3_;
        rm[8] = cosY*m1_ + sinY*m1;
        rm[9] = sinY*m2 + cosY*m2_;
        rm[10] = sinY*m3 + cosY*m3_;
    }
    /**
     * Right-multiplies by a Z rotation, mixing columns 0 and 1. Rows 0–2 of each column are
     * updated.
     */
    public static void rotateZ(float[] rm, float degrees){
        double angleToRad = degToRad(degrees);
        float m1, m2, m3;
        m1 = rm[0];
        m2 = rm[1];
        m3 = rm[2];
        float cosZ = (float)Math.cos(angleToRad);
        float sinZ = (float)Math.sin(angleToRad);

        float m1_ = rm[4];
        float m2_ = rm[5];
        float m3_ = rm[6];
        rm[0] = cosZ*m1 + sinZ*m1_;
        rm[1] = cosZ*m2 + sinZ*m2_;
        rm[2] = cosZ*m3 + sinZ*m3_;

        rm[4] = cosZ*m1_ + (-1*sinZ)*m1;
        rm[5] = (-1*sinZ)*m2 + cosZ*m2_;
        rm[6] = (-1*sinZ)*m3 + cosZ*m3_;
    }
    public static void scaleVector3(float[] xyz, float[] dest, float scalar){
        dest[0] = scalar*xyz[0];
        dest[1] = scalar*xyz[1];
        dest[2] = scalar*xyz[2];
    }
    /**
     * Scales the basis columns, which is equivalent to right-multiplying by a scale matrix.
     * Translation is unchanged and factors of exactly 1 are skipped.
     */
    public static void scaleMatrixColumns(float[] rm, float[] scaleXYZ){
        //scaleXYZ is of size 3 and only has the x,y,z params.
        float zScale = scaleXYZ[2];
        float xScale;

        if (zScale != 1.0f){
            rm[8] *= zScale;
            rm[9] *= zScale;
            rm[10] *= zScale;
        }

        xScale = scaleXYZ[0];
        if (xScale != 1.0f){
            rm[0] *= xScale;
            rm[1] *= xScale;
            rm[2] *= xScale;
        }

        float yScale = scaleXYZ[1];
        if (yScale != 1.0f){
            rm[4] *= yScale;
            rm[5] *= yScale;
            rm[6] *= yScale;
        }
    }
    /**
     * Adds straight to elements 12–14, so the offset is in parent space and is not rotated or
     * scaled by the matrix.
     */
    public static void addTranslation(float[] dest, float[] translationXYZ){
        dest[12] += translationXYZ[0];
        dest[13] += translationXYZ[1];
        dest[14] += translationXYZ[2];
    }
    /**
     * Column-major product lhs×rhs: each result element is row lRow of lhs dotted with column
     * rCol/4 of rhs. Because result is written while lhs and rhs are still being read, result must
     * be a separate array. Example: with lhs as identity, result equals rhs.
     */
    public static void multiplyMatrices(float[] lhs, float[] rhs, float[] result){
        /*
            We're getting from
            0  1  2  3
            4  5  6  7
            8  9  10 11
            12 13 14 15
            To
            0  4  8  12
            1  5  9  13
            2  6  10 14
            3  7  11 15
        */
        int lRow, rRow, rCol;
        for (lRow = 0; lRow < 4; lRow++){
            for (rCol = 0; rCol < 16; rCol+=4){
                rRow = 0;
                result[lRow+rCol] = lhs[lRow]*rhs[rRow+rCol]
                        + lhs[lRow+4]*rhs[rRow+1+rCol]
                        + lhs[lRow+8]*rhs[rRow+2+rCol]
                        + lhs[lRow+12]*rhs[rRow+3+rCol];
            }
        }
    }
    public static void transformDirection(float[] lhs, float[] rhsDir3, float[] result){
        //lhs is an OpenGL ES 4x4 matrix; its translation part is ignored.
        float inputX = rhsDir3[0];
        float inputY = rhsDir3[1];
        float inputZ = rhsDir3[2];
        // Uses only the upper 3x3 block, so scale and rotation apply but translation does not.
        // Inputs are copied first, so result may be rhsDir3.
        float x = lhs[0]*inputX + lhs[4]*inputY + lhs[8]*inputZ;
        float y = lhs[1]*inputX + lhs[5]*inputY + lhs[9]*inputZ;
        float z = inputX*lhs[2]  + inputY*lhs[6] + lhs[10]*inputZ;
        result[0] = x;
        result[1] = y;
        result[2] = z;
    }
    /**
     * Inverts by cofactors: n0–n5 are 2x2 minors of the first two columns and n6–n11 are minors of
     * the last two. Their signed sum is the determinant. Because m is read after inv is first
     * written, inv must be a separate array.
     */
    public static void invertMatrix(float[] m, float[] inv){
        float n0, n1, n2, n3, n4, n5, n6, n7, n8, n9, n10, n11;
        n0 = m[0]*m[5] - m[4]*m[1];//a0 in the quad solution
        n1 = m[0]*m[6] - m[4]*m[2];//a1 in the quad solution
        n2 = m[0]*m[7] - m[4]*m[3];//a2 in the quad solution
        n3 = m[1]*m[6] - m[5]*m[2];//a3 in the quad solution
        n4 = m[1]*m[7] - m[5]*m[3];//a4 in the quad solution
        n5 = m[2]*m[7] - m[6]*m[3];//a5 in the quad solution

        n6 = m[10]*m[15] - m[14]*m[11];//b0 in the quad solution
        n7 = m[9]*m[15] - m[13]*m[11];//b1 in the quad solution
        n8 = m[9]*m[14] - m[13]*m[10];//b2 in the quad solution

        n9 = m[8]*m[15] - m[12]*m[11];//b3 in the quad solution
        n10 = m[8]*m[14] - m[12]*m[10];//b4 in the quad solution
        n11 = m[8]*m[13] - m[12]*m[9];//b5 in the quad solution

        // Despite its name, this holds 1/determinant. A singular matrix makes it infinite, so the
        // outputs become infinite or NaN.
        double determinant
                = 1.0 / (n0*n6 - n1*n7 + n2*n8 + n3*n9 - n4*n10 + n5*n11);
        //x0
        inv[0] = (float) ((m[5]*n6 - m[6]*n7  + m[7]*n8)*determinant);

        //x1:
        inv[1] = (float) ((-m[1]*n6 + m[2]*n7 - m[3]*n8)*determinant);

        //x2:
        inv[2] = (float) ((m[13]*n5 - m[14]*n4 + m[15]*n3)*determinant);

        //x3:
        inv[3] = (float) ((-m[9]*n5 + m[10]*n4 - m[11]*n3)*determinant);

        //x4:
        inv[4] = (float) ((-m[4]*n6 + m[6]*n9 - m[7]*n10)*determinant);
        //x5:
        inv[5] = (float) ((n6*m[0] - m[2]*n9 + m[3]*n10)*determinant);
        //x6
        inv[6] = (float) ((-m[12]*n5 + m[14]*n2 - m[15]*n1)*determinant);
        //x7:
        inv[7] = (float) ((n5*m[8] - m[10]*n2 + m[11]*n1)*determinant);

        //x8:
        inv[8] = (float) ((m[4]*n7 - m[5]*n9 + m[7]*n11)*determinant);

        //x9:
        inv[9] = (float) ((-m[0]*n7 + m[1]*n9 - m[3]*n11)*determinant);

        //x10:
        inv[10] = (float) ((m[12]*n4 - m[13]*n2  + m[15]*n0)*determinant);

        //x11:
        inv[11] = (float) ((n4*-m[8] + n2*m[9] - n0*m[11])*determinant);

        //x12:
        inv[12] = (float) ((-m[4]*n8 + m[5]*n10 - m[6]*n11)*determinant);

        //x13:
        inv[13] = (float) ((m[0]*n8 - m[1]*n10  + m[2]*n11)*determinant);
        //x14:
        inv[14] = (float) ((-m[12]*n3 + m[13]*n1 - m[14]*n0)*determinant);
        //x15
        inv[15] = (float) ((m[8]*n3 + n1*-m[9] + n0*m[10])*determinant);
    }


}
