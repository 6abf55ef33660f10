package app.navigation

import com.altatix.navigation.structure.StructureAnswer

/**
 * One thing a chart can say or be named for.
 */
interface HelmSymbol {
    /**
     * Where the symbol is defined. It is used when the caret is on a use, not on the declaration.
     */
    fun definition(context: HelmChartIndex): StructureAnswer

    /**
     * From a declaration: by default, its usages.
     */
    fun fromDeclaration(context: HelmChartIndex): StructureAnswer = usages(context)

    /** The places in the chart that use it. */
    fun usages(context: HelmChartIndex): StructureAnswer
}
