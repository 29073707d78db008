/**
 * Keeps byte arrays paired with tag objects in two parallel arrays, growing both by one slot on
 * each add. remove writes 1 into the last byte of the removed array and clears its slot without
 * shrinking the arrays. isEmpty drops the storage once only a single cleared slot remains.
 */
final class TaggedBytes {

    byte[][] data;
    Object[] tags;

    TaggedBytes(BattleScreen aBattleScreen) {
    }

    public final void add(byte[] aData, Object aTag) {
        if (data == null) {
            data = new byte[1][];
            tags = new Object[1];
            data[0] = aData;
            tags[0] = aTag;
        } else {
            byte[][] newData = new byte[data.length + 1][];
            Object[] newTags = new Object[data.length + 1];
            for (int i = 0; i < data.length; i++) {
                newData[i] = data[i];
                newTags[i] = tags[i];
            }
            newData[newData.length - 1] = aData;
            newTags[newData.length - 1] = aTag;
            data = newData;
            tags = newTags;
        }
    }

    public final void remove(int aIndex) {
        // The array at aIndex must be non-null and non-empty, because its last byte is written
        // before the slot is cleared.
        data[aIndex][data[aIndex].length - 1] = 1;
        data[aIndex] = null;
        tags[aIndex] = null;
    }

    public final boolean isEmpty() {
        if (data == null) {
            return true;
        }
        if (data.length == 1 && data[0] == null) {
            data = null;
            tags = null;
            return true;
        }
        return false;
    }
}
