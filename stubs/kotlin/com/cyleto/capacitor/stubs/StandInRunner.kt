// Part of the stand-ins for the devices these machines lack (the ScanPrint scanner, Star printers):
// the Robolectric runner that puts them behind the Android and StarIO10 APIs.
package com.cyleto.capacitor.stubs

import org.objectweb.asm.tree.MethodNode
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.ClassInstrumentor
import org.robolectric.internal.bytecode.MutableClass

/**
 * Robolectric's runner, with StarIO10's classes instrumented so that the stand-in printer can shadow
 * them: their R8-built constructors are left as they are, with only the shadow-init call added.
 */
class StandInRunner(testClass: Class<*>) : RobolectricTestRunner(
    testClass,
    defaultInjector().bind(ClassInstrumentor::class.java, StarInstrumentor()).build(),
) {
    class StarInstrumentor : ClassInstrumentor() {
        override fun instrumentConstructor(mutableClass: MutableClass, method: MethodNode) {
            // Star constructors therefore always run their own code; unlike with Robolectric's
            // usual rewrite, no shadow can replace them.
            if (mutableClass.name.startsWith("com.starmicronics.")) {
                addCallToRoboInit(mutableClass, method)
            } else {
                super.instrumentConstructor(mutableClass, method)
            }
        }
    }
}
