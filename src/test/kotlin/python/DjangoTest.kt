/*
 * Exercises the Django-aware answers for Python projects. Template names, URL names and static
 * paths lead to the files and patterns they name, and usages go back from a template or URL name
 * to what renders, extends, includes or reverses it. project() builds one small site with
 * settings, two URL configurations and templates both in the DIRS folder and under apps. The later
 * tests write their own layouts to pin down lookup order, namespaces and default templates.
 * Answers come through answer() and places(), which give 0-based lines; the page tests call Main
 * directly and cast to PythonPageResponse.
 */
package python

import app.navigation.CodedException
import app.navigation.Main
import com.altatix.client.response.PythonPageResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DjangoTest : PythonWorkspace() {
    /**
     * BASE_DIR is the parent of the mysite folder, so DIRS is the top-level templates folder and
     * STATICFILES_DIRS the top-level static folder. polls/index.html exists both there and under
     * polls/templates, which the shadowing tests rely on. blog is included with instance namespace
     * news and application namespace blog.
     */
    private fun project() = write(
        "mysite/__init__.py" to "", "polls/__init__.py" to "", "blog/__init__.py" to "",
        "mysite/settings.py" to """
            from pathlib import Path
            BASE_DIR = Path(__file__).resolve().parent.parent
            INSTALLED_APPS = ['polls.apps.PollsConfig', 'blog', 'django.contrib.admin']
            ROOT_URLCONF = 'mysite.urls'
            TEMPLATES = [{'BACKEND': 'django.template.backends.django.DjangoTemplates', 'DIRS': [BASE_DIR / 'templates'], 'APP_DIRS': True}]
            STATICFILES_DIRS = [BASE_DIR / 'static']
        """,
        "mysite/urls.py" to """
            from django.urls import include, path
            from blog import views as blog_views
            urlpatterns = [
                path('polls/', include('polls.urls')),
                path('blog/', include(('blog.urls', 'blog'), namespace='news')),
                path('', blog_views.home, name='home'),
            ]
        """,
        "polls/models.py" to """
            from django.db import models
            class Question(models.Model):
                text = models.CharField(max_length=200)
        """,
        "polls/urls.py" to """
            from django.urls import path
            from . import views
            app_name = 'polls'
            urlpatterns = [
                path('', views.index, name='index'),
                path('<int:pk>/', views.DetailView.as_view(), name='detail'),
            ]
        """,
        "polls/views.py" to """
            from django.shortcuts import redirect, render
            from django.urls import reverse
            from django.views import generic
            from .models import Question
            def index(request):
                return render(request, 'polls/index.html', {'latest': Question.objects.all()})
            class DetailView(generic.DetailView):
                model = Question
            def vote(request):
                return redirect(reverse('polls:detail', args=(1,)))
        """,
        "blog/urls.py" to """
            from django.urls import path
            from .views import PostList
            urlpatterns = [path('', PostList.as_view(), name='list')]
        """,
        "blog/views.py" to """
            from django.shortcuts import render
            def home(request):
                return render(request, 'home.html')
            class PostList(TemplateView):
                template_name = 'blog/list.html'
        """,
        "templates/base.html" to """<link href="{% static 'css/site.css' %}">{% block content %}{% endblock %}""",
        "templates/home.html" to """{% extends "base.html" %}<a href="{% url 'polls:index' %}">{% url 'news:list' %}</a>""",
        "templates/polls/index.html" to """{% extends "base.html" %}""",
        "polls/templates/polls/index.html" to """{% extends "base.html" %}""",
        "polls/templates/polls/question_detail.html" to """
            {% extends "base.html" %}{% include "polls/_choice.html" %}<a href="{% url 'polls:index' %}">
        """,
        "polls/templates/polls/_choice.html" to "<form></form>",
        "blog/templates/blog/list.html" to """{% extends "base.html" %}""",
        "static/css/site.css" to "body {}",
    )

    @Test
    fun `a template name goes to its files, the shadowed ones marked`() {
        project()
        assertEquals(
            listOf("templates/polls/index.html:0 template", "polls/templates/polls/index.html:0 shadowed"),
            answer("definition", "polls/views.py", "'polls/index.html'").places(),
        )
    }

    @Test
    fun `a URL name goes to its pattern and view`() {
        project()
        // The polls namespace comes from app_name in polls/urls.py, since the include in
        // mysite/urls.py gives none. The hits are the detail pattern and the DetailView class it
        // routes to.
        assertEquals(listOf("polls/urls.py:5 url", "polls/views.py:6 view"), answer("definition", "polls/views.py", "'polls:detail'").places())
    }

    @Test
    fun `static goes to the static file`() {
        project()
        // The path is looked up in STATICFILES_DIRS, here the top-level static folder.
        assertEquals(listOf("static/css/site.css:0 static"), answer("definition", "templates/base.html", "'css/site.css'").places())
    }

    @Test
    fun `usages of a template are what renders, extends or includes it`() {
        project()
        // The caret may be anywhere in base.html, since usages belong to the whole template. Every
        // file that extends it is listed, in whichever folder it sits, the shadowed copy included.
        assertEquals(
            listOf(
                "blog/templates/blog/list.html:0 extends", "polls/templates/polls/index.html:0 extends",
                "polls/templates/polls/question_detail.html:0 extends", "templates/home.html:0 extends",
                "templates/polls/index.html:0 extends",
            ),
            answer("usages", "templates/base.html", "<link").places(),
        )
        // A DetailView with a model and no template_name renders <app>/<model>_detail.html.
        val detail = answer("usages", "polls/templates/polls/question_detail.html", "<a").hits.single()
        // Question is declared in polls, so the default name is polls/question_detail.html, found
        // under polls/templates. The hit is the class itself, since no render call names the
        // template.
        assertEquals(listOf("render", "renders it by default", "DetailView"), listOf(detail.kind, detail.note, detail.container))
    }

    @Test
    fun `usages of a URL name are the other references to it`() {
        project()
        // The index pattern is reached as polls:index. The caret's own use in home.html is left
        // out, which leaves only the use in question_detail.html.
        assertEquals(
            listOf("polls/templates/polls/question_detail.html:0 url"),
            answer("usages", "templates/home.html", "'polls:index'").places(),
        )
    }

    @Test
    fun `page of a URL pattern, and the error answers`() {
        project()
        // The subject joins the include prefix polls/ with the pattern <int:pk>/. Templates come
        // in this order: the one DetailView renders by default, then the one it extends, then the
        // one it includes. Models come from the view's model attribute.
        val page = Main(ws).run(listOf("page", "polls/urls.py", "6")) as PythonPageResponse
        assertEquals("URL /polls/<int:pk>/", page.subject)
        assertEquals(listOf("DetailView"), page.views.map { it.label })
        assertEquals(listOf("polls/question_detail.html", "base.html", "polls/_choice.html"), page.templates.map { it.label })
        assertEquals(listOf("Question" to "polls/models.py"), page.models.map { it.label to it.file })
        // A page asked at a line of polls/models.py ends in code 404, and a path leading out of
        // the workspace ends in 400.
        assertEquals(404, assertThrows<CodedException> { Main(ws).run(listOf("page", "polls/models.py", "2")) }.getCode())
        assertEquals(400, assertThrows<CodedException> { Main(ws).run(listOf("page", "../elsewhere.py", "1")) }.getCode())
    }

    @Test
    fun `a template page lists the views that render it and notes shadowing`() {
        project()
        val rendered = Main(ws).run(listOf("page", "templates/polls/index.html", "1")) as PythonPageResponse
        // The index view renders polls/index.html, so the route is /polls/, named polls:index.
        assertEquals(listOf("/polls/" to "polls:index"), rendered.routes.map { it.label to it.detail })
        val shadowed = Main(ws).run(listOf("page", "polls/templates/polls/index.html", "1")) as PythonPageResponse
        // The shadowed copy gets no route; its notes name the copy that is found first.
        assertEquals(
            listOf("Not used for “polls/index.html”: templates/polls/index.html is found first.", "No view renders polls/index.html."),
            shadowed.notes,
        )
    }

    @Test
    fun `templates are looked up in DIRS order, then in the installed apps' folders in INSTALLED_APPS order`() {
        // DIRS lists b, then a folder that does not exist. INSTALLED_APPS puts two before one, and
        // three is not installed, so its x.html is never listed.
        write(
            "one/__init__.py" to "", "two/__init__.py" to "", "three/__init__.py" to "",
            "site/settings.py" to """
                import os
                BASE_DIR = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
                INSTALLED_APPS = ['two', 'one']
                TEMPLATES = [{'DIRS': [os.path.join(BASE_DIR, 'b'), BASE_DIR + '/nowhere'], 'APP_DIRS': True}]
            """,
            "views.py" to "def v(request):\n    return render(request, 'x.html')",
            "one/templates/x.html" to "", "two/templates/x.html" to "", "three/templates/x.html" to "", "b/x.html" to "",
        )
        // b/x.html wins from DIRS, and the app copies follow in INSTALLED_APPS order rather than
        // path order.
        assertEquals(
            listOf("b/x.html:0 template", "two/templates/x.html:0 shadowed", "one/templates/x.html:0 shadowed"),
            answer("definition", "views.py", "'x.html'").places(),
        )
    }

    @Test
    fun `without settings every templates folder is searched in path order`() {
        write(
            "views.py" to "def v(request):\n    return render(request, 'x.html')",
            "b/templates/x.html" to "", "a/templates/x.html" to "",
        )
        // With no settings.py, a/templates comes before b/templates even though b was written
        // first.
        assertEquals(
            listOf("a/templates/x.html:0 template", "b/templates/x.html:0 shadowed"),
            answer("definition", "views.py", "'x.html'").places(),
        )
    }

    @Test
    fun `namespaces add up through include, by namespace, tuple or app_name`() {
        // site/urls.py includes shop.urls with instance namespace store. shop/urls.py sets
        // app_name shop and includes cart.urls with the tuple namespace cart under a regex prefix.
        // An inline list of patterns adds x with no namespace of its own. Of the four names in
        // t.html, only the bare add fails.
        write(
            "site/__init__.py" to "", "shop/__init__.py" to "", "cart/__init__.py" to "",
            "site/settings.py" to "ROOT_URLCONF = 'site.urls'",
            "site/urls.py" to "urlpatterns = [path('shop/', include('shop.urls', namespace='store'))]",
            "shop/urls.py" to """
                app_name = 'shop'
                urlpatterns = [
                    re_path(r'^cart/', include(('cart.urls', 'cart'))),
                    path('extra/', include([path('x/', view, name='x')])),
                    path('', view, name='home'),
                ]
            """,
            "cart/urls.py" to "urlpatterns = [path('add/', add, name='add')]",
            "templates/t.html" to "{% url 'store:cart:add' %} {% url 'shop:cart:add' %} {% url 'add' %} {% url 'store:x' %}",
        )
        val add = answer("definition", "templates/t.html", "'store:cart:add'")
        assertEquals(listOf("cart/urls.py:0 url"), add.places())
        // The note is the full path, built from shop/, the regex prefix ^cart/ without its caret,
        // and add/, followed by the view name.
        assertEquals("/shop/cart/add/ → add", add.hits.single().note)
        // The application namespace reaches the same pattern; a bare name does not.
        assertEquals(listOf("cart/urls.py:0 url"), answer("definition", "templates/t.html", "'shop:cart:add'").places())
        // The message names the ROOT_URLCONF file as the start of the search.
        assertEquals(
            "No URL pattern is named “add” in site/urls.py or what they include.",
            answer("definition", "templates/t.html", "'add'").message,
        )
        // The inline list adds no namespace, so x is known as store:x and points at the
        // path('extra/', ...) line.
        assertEquals(listOf("shop/urls.py:3 url"), answer("definition", "templates/t.html", "'store:x'").places())
        // A pattern's own name= is known by its namespaced name.
        assertEquals(listOf("templates/t.html:0 url", "templates/t.html:0 url"), answer("usages", "cart/urls.py", "'add'").places())
    }

    @Test
    fun `an app is its package, though a module elsewhere bears its name`() {
        // The installed app shop must be the shop package, not api/shop.py. The DIRS entry
        // templates does not exist, so only the app folder holds the template.
        write(
            "settings.py" to "INSTALLED_APPS = ['shop']\nTEMPLATES = [{'DIRS': ['templates'], 'APP_DIRS': True}]",
            "shop/__init__.py" to "", "api/shop.py" to "", "shop/templates/shop/home.html" to "",
            "shop/views.py" to "def home(request):\n    return render(request, 'shop/home.html')",
        )
        assertEquals(listOf("shop/templates/shop/home.html:0 template"), answer("definition", "shop/views.py", "'shop/").places())
    }

    @Test
    fun `usages of a URL name are the uses of its pattern under any of its names`() {
        write(
            "site/__init__.py" to "", "blog/__init__.py" to "", "site/settings.py" to "ROOT_URLCONF = 'site.urls'",
            "site/urls.py" to "urlpatterns = [path('', include('blog.urls', namespace='news'))]",
            "blog/urls.py" to "app_name = 'blog'\nurlpatterns = [path('', index, name='index')]",
            "templates/t.html" to "{% url 'blog:index' %}\n{% url 'news:index' %}",
        )
        // blog:index uses the application namespace from app_name, and news:index the instance
        // namespace from the include. Both name the same pattern, so usages from the first list
        // only the second.
        assertEquals(listOf("templates/t.html:1 url"), answer("usages", "templates/t.html", "'blog:").places())
    }

    @Test
    fun `a generic view renders the default template of its model's app`() {
        write(
            "polls/__init__.py" to "", "blog/__init__.py" to "", "polls/models.py" to "class Question(models.Model):\n    pass",
            "blog/views.py" to "from polls.models import Question\nclass LatestQuestions(ListView):\n    model = Question",
            "polls/templates/polls/question_list.html" to "<ul></ul>",
        )
        assertEquals(listOf("blog/views.py:1 render"), answer("usages", "polls/templates/polls/question_list.html", "<ul").places())
    }
}
