/*
 * Records a field's name and basic-type code, and gives the byte size a value of each code takes
 * in a heap record. Object references are sized by the heap's id size.
 */
package com.zendeno.core.model;

/**
 * A field of a class: its name and its basic type as the heap file gives it (2 object, 4 boolean,
 * 5 char, 6 float, 7 double, 8 byte, 9 short, 10 int, 11 long).
 */
public class FieldType {
    public static final int OBJECT = 2;

    private final String name;
    private final int type;

    public FieldType(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isObjectRef() {
        return type == OBJECT;
    }

    /**
     * The size of a value of this basic type, where an object reference takes idSize bytes.
     */
    public static int sizeOf(int type, int idSize) {
        switch (type) {
        case OBJECT:
            // With idSize 8 an object field takes 8 bytes, and with idSize 4 it takes 4.
            return idSize;
        case 4:
        case 8:
            return 1;
        case 5:
        case 9:
            return 2;
        case 6:
        case 10:
            return 4;
        // Reached by 7 (double) and 11 (long), and also by any code not listed above, which is
        // likewise sized as 8 bytes.
        default:
            return 8;
        }
    }
}
