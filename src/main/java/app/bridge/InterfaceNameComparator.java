/*
 * Orders network interfaces by the priority RemoteControl.interfacePriority gives each interface
 * name, comparing the two Integer priorities with compareValues. Apart from the RemoteControl it
 * consults, the comparator holds no state of its own.
 */
package app.bridge;

import java.net.NetworkInterface;
import java.util.Comparator;

public final class InterfaceNameComparator implements Comparator {
    public final RemoteControl remoteControl;

    public InterfaceNameComparator(RemoteControl remoteControl) {
        this.remoteControl = remoteControl;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        String name = ((NetworkInterface) first).getName();
        lang.Preconditions.checkExpression("getName(...)", name);
        Integer firstPriority = RemoteControl.interfacePriority(this.remoteControl, name);
        String name2 = ((NetworkInterface) second).getName();
        lang.Preconditions.checkExpression("getName(...)", name2);
        return Integer.compare(firstPriority, RemoteControl.interfacePriority(this.remoteControl, name2));
    }
}
