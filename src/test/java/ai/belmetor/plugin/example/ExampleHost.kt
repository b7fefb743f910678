/*
 * Loads a project dir into a ProjectBuilder project and steps it through evaluation in init. After
 * that, run can execute named tasks' actions directly, and instrument can pass a class through a
 * variant's registered visitors. variants is filled by the onVariants callback during that
 * evaluation, and instrument needs its variant to be there. main picks one of the two paths from
 * its arguments and exits with 1 after a failure.
 */
package ai.belmetor.plugin.example

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.gradle.internal.dsl.InstrumentationImpl
import org.gradle.api.Project
import org.gradle.api.ProjectEvaluationListener
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.project.ProjectStateInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.api.internal.tasks.TaskStateInternal
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import java.io.File
import kotlin.system.exitProcess

/**
 * Does Gradle's part, and no more, for a project dir: ProjectBuilder, its build.gradle, the
 * evaluation steps, then named tasks' actions or a variant's registered class visitors.
 * Usage: <dir> <task>...  |  <dir> --class <variant> <in.class> <out.class>
 */
class ExampleHost(dir: File) {
    /**
     * The Gradle user home sits under the project's build dir, so each temp project gets its own.
     */
    val project: Project = ProjectBuilder.builder().withProjectDir(dir)
        .withGradleUserHomeDir(File(dir, "build/userHome")).build()
    val variants = mutableMapOf<String, Variant>()
    private val locked = mutableSetOf<String>()

    init {
        project.apply(mapOf("from" to "build.gradle"))
        // Looked up after build.gradle is applied, because only then can the Android components
        // extension exist. findByType gives null otherwise, and variants stays empty.
        project.extensions.findByType(ApplicationAndroidComponentsExtension::class.java)
            ?.onVariants { variants[it.name] = it }
        val p = project as ProjectInternal
        val st = p.state as ProjectStateInternal
        st.toBeforeEvaluate()
        st.toEvaluate()
        st.toAfterEvaluate()
        // As Gradle does: afterEvaluate actions added while these run come as a next batch.
        var batch: ProjectEvaluationListener? = p.projectEvaluationBroadcaster
        // stepEvaluationListener fires the current batch and returns a listener for actions added
        // meanwhile, or null when none were added, which ends the loop.
        while (batch != null) batch = p.stepEvaluationListener(batch) { it.afterEvaluate(p, st) }
        st.configured()
    }

    fun run(vararg taskNames: String) = taskNames.forEach { name ->
        val task = project.tasks.getByName(name)
        // The tasks it depends on are not run here: mark them done, as they would have made the
        // build dir and their outputs.
        project.layout.buildDirectory.get().asFile.mkdirs()
        // Only tasks not yet marked are set, so running a task again, or two tasks that share a
        // dependency, sets each outcome once.
        task.taskDependencies.getDependencies(task).filter { !it.state.executed }
            .forEach { (it.state as TaskStateInternal).setOutcome(TaskExecutionOutcome.EXECUTED) }
        task.actions.forEach { it.execute(task) }
    }

    fun instrument(variantName: String, input: ByteArray): ByteArray {
        val instrumentation = variants.getValue(variantName).instrumentation as InstrumentationImpl
        // add returns true only the first time for each variant, so the visitors are configured
        // and locked once.
        if (locked.add(variantName)) instrumentation.configureAndLockAsmClassesVisitors(project.objects, Opcodes.ASM9)
        val reader = ClassReader(input)
        // Passing the reader lets ASM copy unchanged methods; flags 0 means frames and max stack
        // are not recomputed.
        val writer = ClassWriter(reader, 0)
        val context = object : ClassContext {
            override val currentClassData = object : ClassData {
                override val className = reader.className.replace('/', '.')
                override val classAnnotations = emptyList<String>()
                override val interfaces = reader.interfaces.map { it.replace('/', '.') }
                // Only the direct superclass is given; superName is null only for
                // java/lang/Object, which leaves the list empty.
                override val superClasses = listOfNotNull(reader.superName?.replace('/', '.'))
            }

            override fun loadClassData(className: String): ClassData? = null
        }
        val visitor = instrumentation.registeredProjectClassesVisitors
            .fold<AsmClassVisitorFactory<*>, ClassVisitor>(writer) { next, factory -> factory.createClassVisitor(context, next) }
        reader.accept(visitor, 0)
        return writer.toByteArray()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            try {
                val host = ExampleHost(File(args[0]))
                if (args.getOrNull(1) == "--class") {
                    File(args[4]).writeBytes(host.instrument(args[2], File(args[3]).readBytes()))
                } else {
                    host.run(*args.drop(1).toTypedArray())
                }
                println("Done. Tasks: " + host.project.tasks.names.filter { it.contains("Belmetor") })
            } catch (e: Exception) {
                // Prints the exception and then each of its causes in turn, outermost first.
                generateSequence<Throwable>(e) { it.cause }.forEach { println("FAILED: ${it.message}") }
                exitProcess(1)
            }
            exitProcess(0)
        }
    }
}
