/*
 * Represents the kind of a stored value as one of seven shared instances, each with an integer
 * code from 0 to 6. typeOf classifies a value by its runtime class, and fromCode maps a stored
 * code back to its instance. toString picks a label from a table that the static initializer fills
 * in. The table is assigned before the instances are created, so both are ready once the class has
 * loaded.
 */
package cn.jiguang.android;

import java.io.Serializable;
import java.util.HashSet;

final class ValueType implements Serializable {
    private static final String[] typeNames;
    static ValueType booleanType;
    static ValueType floatType;
    static ValueType integerType;
    static ValueType longType;
    static ValueType setType;
    static ValueType stringType;
    static ValueType unknownType;
    /**
     * Code 0 marks the unknown type and 1 to 6 the known ones; the constructor calls and fromCode
     * use the same numbering.
     */
    int typeCode;

    // Decodes the string table with a five-key XOR cycle, then creates the type instances
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[8];
        // Each of the eight entries is processed on its own, so the key cycle restarts at position
        // 0 for every string.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int length = chars.length, pos = 0;
            if (length == 1 || length > pos)
                do {
                    char ch = chars[pos];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 31;
                            break;
                        case 1:
                            key = 7;
                            break;
                        case 2:
                            key = 93;
                            break;
                        case 3:
                            key = 55;
                            break;
                        default:
                            key = 74;
                            break;
                    }
                    chars[pos] = (char) (ch ^ key);
                    ++pos;
                } while (length > pos);
            decoded[n] = new String(chars).intern();
        }
        typeNames = decoded;
        stringType = new ValueType(1);
        integerType = new ValueType(2);
        booleanType = new ValueType(3);
        longType = new ValueType(4);
        floatType = new ValueType(5);
        setType = new ValueType(6);
        unknownType = new ValueType(0);
    }

    private ValueType(int code) {
        typeCode = code;
    }

    public static ValueType fromCode(int code) {
        switch (code) {
            case 0:
                return unknownType;
            case 1:
                return stringType;
            case 2:
                return integerType;
            case 3:
                return booleanType;
            case 4:
                return longType;
            case 5:
                return floatType;
            case 6:
                return setType;
            default:
                // Any code outside 0 to 6, such as 7 or -1, is rejected with table entry 0 as the
                // message.
                throw new IllegalArgumentException(typeNames[0]);
        }
    }

    static ValueType typeOf(Serializable value) {
        // A null value fails every instanceof test and falls through to unknownType.
        if (value instanceof String)
            return stringType;
        else if (value instanceof Integer)
            return integerType;
        else if (value instanceof Boolean)
            return booleanType;
        else if (value instanceof Long)
            return longType;
        else if (value instanceof Float)
            return floatType;
        else if (value instanceof HashSet)
            return setType;
        else if (value instanceof ValueType)
            return (ValueType) value;
        return unknownType;
    }

    @Override
    public final String toString() {
        // Labels are not stored in code order: code 1 reads entry 7 and code 6 reads entry 1,
        // while entry 0 serves only as the fromCode error message.
        switch (typeCode) {
            case 0:
                return typeNames[4];
            case 1:
                return typeNames[7];
            case 2:
                return typeNames[3];
            case 3:
                return typeNames[6];
            case 4:
                return typeNames[2];
            case 5:
                return typeNames[5];
            case 6:
                return typeNames[1];
            default:
                // Reached only when typeCode holds a value outside 0 to 6, which the non-final
                // field allows after construction.
                return super.toString();
        }
    }
}
