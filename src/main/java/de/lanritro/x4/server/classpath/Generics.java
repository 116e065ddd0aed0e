/*
 * Reads classpath-scan metadata to find the type arguments with which a class binds a given
 * generic interface. It gathers the superinterface signatures of the class itself and of each
 * interface that getInterfaces reports for it. It keeps only the signatures that name the
 * requested interface and flattens their type arguments into one list. For example, for class A
 * implements Foo<String, Long>, asking for Foo yields the signatures of String and Long.
 */
package de.lanritro.x4.server.classpath;

import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassRefTypeSignature;
import io.github.classgraph.ReferenceTypeSignature;
import io.github.classgraph.TypeArgument;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Generics {

    /**
     * Only static helpers are provided, so the class cannot be instantiated.
     */
    private Generics() {
    }

    public static List<ReferenceTypeSignature> findGenericTypesForInterface(ClassInfo classInfo, final String fullqualifiedInterfaceClassName) {
        return Stream.concat(findSuperInterfaceSignaturesFromInterfaces(classInfo, fullqualifiedInterfaceClassName),
                findSuperinterfaceSignatures(classInfo, fullqualifiedInterfaceClassName))
                .filter(i -> i.getClassInfo().getName().equals(fullqualifiedInterfaceClassName))
                .map(ClassRefTypeSignature::getTypeArguments)
                .flatMap(Collection::stream)
                .map(TypeArgument::getTypeSignature)
                .collect(Collectors.toList());
    }

    private static Stream<ClassRefTypeSignature> findSuperinterfaceSignatures(final ClassInfo classInfo,
            final String fullqualifiedInterfaceClassName) {
        // A class that does not implement the interface, or has a null type signature, contributes
        // an empty stream.
        if (!classInfo.implementsInterface(fullqualifiedInterfaceClassName) || classInfo.getTypeSignature() == null) {
            return Stream.empty();
        }
        return classInfo.getTypeSignature().getSuperinterfaceSignatures().stream();
    }

    /**
     * Looks one level into the interfaces, so a binding declared on an intermediate interface can
     * be found, as with interface B extends Foo<X> and class A implements B.
     */
    private static Stream<ClassRefTypeSignature> findSuperInterfaceSignaturesFromInterfaces(final ClassInfo classInfo, final String fullqualifiedInterfaceClassName) {
        return classInfo.getInterfaces().stream().flatMap(e -> findSuperinterfaceSignatures(e, fullqualifiedInterfaceClassName));
    }
}
