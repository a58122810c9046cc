/*
 * Stand-in for wz_tooltip.js (Walter Zorn's JavaScript tooltip library), which no package
 * registry serves: only what the gateway's floorplan module uses. Included after the elements,
 * it finds each element whose onmouseover handler returns escape('text') and shows that text (it
 * may hold HTML) in a tip beside the mouse while the mouse is over the element. The handler may
 * set these on the element before it returns:
 *   T_BGCOLOR  the tip's background colour
 *   T_STATIC   the tip stays where it first showed instead of following the mouse
 *   T_STICKY   the tip stays after the mouse leaves, until the next click or the next tip
 */
(function () {
	var tip = null, sticky = false, follow = true;

	function place(e) {
		tip.style.left = (e.pageX + 12) + 'px';
		tip.style.top = (e.pageY + 12) + 'px';
	}

	function hide() {
		if (tip) tip.style.visibility = 'hidden';
	}

	function show(el, e, text) {
		if (!tip) {
			tip = document.createElement('div');
			tip.style.position = 'absolute';
			tip.style.zIndex = 10000;
			tip.style.padding = '3px';
			tip.style.border = '1px solid #000000';
			tip.style.font = '12px sans-serif';
			document.body.appendChild(tip);
		}
		tip.innerHTML = unescape(text);
		tip.style.background = el.T_BGCOLOR || '#e6ecff';
		sticky = !!el.T_STICKY;
		follow = !el.T_STATIC;
		place(e);
		tip.style.visibility = 'visible';
	}

	function attach(el) {
		var handler = el.onmouseover;
		el.onmouseover = function (e) {
			var text = handler.call(this, e);
			if (typeof text == 'string') show(this, e, text);
			return true;
		};
		el.addEventListener('mousemove', function (e) {
			if (follow && tip) place(e);
		});
		el.addEventListener('mouseleave', function () {
			if (!sticky) hide();
		});
	}

	var all = document.getElementsByTagName('*');
	for (var i = 0; i < all.length; i++) {
		var h = all[i].getAttribute('onmouseover');
		if (h && h.indexOf('escape(') >= 0 && typeof all[i].onmouseover == 'function') attach(all[i]);
	}
	document.addEventListener('mousedown', function () {
		if (sticky) hide();
	});
})();
